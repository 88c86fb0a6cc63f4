/*
 * Keeps process-wide SDK state in one object: the token whose presence makes isConfigured true,
 * the current user, linked-account and coin data, and a theme. initialize sets the token and
 * flags, while setUser and clearUser change only user-scoped state.
 */
package com.rensarix.sdk

import com.rensarix.sdk.models.RensarixAccount
import kotlin.jvm.JvmStatic

/** SDK entry point. Call [initialize] once, optionally [setUser]. */
public object Rensarix {
    internal const val BUILD = 1

    public var token: String? = null
        private set
    public var userId: String? = null
        private set
    public var accountLinkingEnabled: Boolean = false
        private set
    public var linkedAccount: RensarixAccount? = null
        internal set
    public var coinBalance: Int = 0
        internal set
    public var yaycoinEnabled: Boolean = false
        internal set
    public var coinName: String = "YayCoin"
        internal set
    public var coinIconURL: String? = null
        internal set
    public var cachedCoinIconData: ByteArray? = null
        internal set
    public var theme: RensarixTheme = RensarixTheme()
        internal set
    /**
     * Stays true after either initialize call, since no method here sets token back to null.
     */
    val isConfigured: Boolean get() = token != null

    @JvmStatic
    public fun initialize(token: String, accountLinkingEnabled: Boolean = false) {
        Rensarix.token = token; Rensarix.accountLinkingEnabled = accountLinkingEnabled
    }

    @JvmStatic
    public fun initialize(token: String, accountLinkingEnabled: Boolean = false, theme: RensarixTheme) {
        Rensarix.token = token
        Rensarix.accountLinkingEnabled = accountLinkingEnabled
        this.theme = theme
    }

    @JvmStatic
    public fun updateTheme(theme: RensarixTheme) {
        this.theme = theme
    }

    @JvmStatic
    public fun setUser(id: String) {
        userId = id
    }

    /**
     * Also zeroes the balance and drops the linked account; coin name, icon and yaycoinEnabled are
     * kept.
     */
    @JvmStatic
    public fun clearUser() {
        userId = null
        linkedAccount = null
        coinBalance = 0
    }
}
