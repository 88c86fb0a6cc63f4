/*
 * Declares an empty ViewModel with no state or methods of its own.
 */
package com.rensarix.sdk.viewmodels

import androidx.lifecycle.ViewModel

class RensarixReactionViewModel : ViewModel()
