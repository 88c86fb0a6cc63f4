#!/usr/bin/env python3
"""Turn build-tools/deps.seed into deps-lock/pom.xml: a flat, fully typed, fully pinned dependency list.

Why: Maven cannot consume Android/KMP dependency graphs as published:
  * many POMs (coil, maps-compose, androidx.test, older androidx) name AAR dependencies without
    <type>aar</type>, so Maven looks for a .jar that does not exist;
  * androidx POMs use exact ranges like [1.3.1] that conflict (Gradle resolves them with
    module-metadata constraints, Maven fails with "Could not resolve version conflict");
  * Maven's nearest-wins picks old versions where Gradle would pick the newest.
Maven itself is used as the resolver, in a scratch project, and repaired step by step:
  range conflict      -> pin the highest version (for both the jar and aar keys)
  missing g:a:jar:v   -> it is an AAR named without type: exclude g:a below every direct
                         dependency and declare g:a:aar directly instead
  resolved < newest version requested anywhere (Gradle semantics), or a family out of
  alignment (androidx.lifecycle, camera, media3, ...) -> pin and resolve again.
The result lists every artifact once, with its real type, and <exclusions>*:*</exclusions>,
so the real build resolves nothing transitively.

usage: python3 build-tools/lock-deps.py   (needs mvn; uses the local repository from .mvn/maven.config)
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
from functools import cmp_to_key

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SEED = os.path.join(ROOT, 'build-tools', 'deps.seed')
OUT = os.path.join(ROOT, 'deps-lock', 'pom.xml')
WORK = os.path.join(ROOT, 'target', 'lock-work')
# groups whose artifacts Gradle keeps on one version (module-metadata constraints)
ALIGNED = ['androidx.lifecycle', 'androidx.camera', 'androidx.media3', 'androidx.activity',
           'androidx.savedstate', 'io.coil-kt', 'androidx.compose.ui', 'androidx.compose.runtime',
           'androidx.compose.foundation', 'androidx.compose.animation', 'androidx.navigationevent',
           'org.jetbrains.kotlinx:kotlinx-coroutines', 'androidx.test.espresso']


def local_repo():
    cfg = os.path.join(ROOT, '.mvn', 'maven.config')
    if os.path.exists(cfg):
        m = re.search(r'-Dmaven\.repo\.local=(\S+)', open(cfg).read())
        if m:
            return m.group(1)
    return os.path.expanduser('~/.m2/repository')


REPO = local_repo()
BOMS = []


def vkey(v):
    return [int(x) if x.isdigit() else x for x in re.split(r'[.\-]', v)]


def cmpv(a, b):
    ka, kb = vkey(a), vkey(b)
    for x, y in zip(ka, kb):
        if x == y:
            continue
        if type(x) == type(y):
            return -1 if x < y else 1
        return -1 if isinstance(x, str) else 1  # 1.0-alpha < 1.0.1
    return len(ka) - len(kb)


def vmax(vs):
    return sorted(vs, key=cmp_to_key(cmpv))[-1]


def spec_versions(spec):
    """'1.2' -> ['1.2']; '[1.3.1]' / '[1.3.1,1.3.1]' / '[1.0,)' -> lower/upper bounds present."""
    s = spec.strip()
    if s and s[0] in '[(':
        return [p for p in s.strip('[]()').split(',') if p.strip()]
    return [s] if s else []


def read_seed():
    seeds, pins = [], {}
    for line in open(SEED):
        line = line.split('#')[0].strip()
        if not line:
            continue
        scope, coord = line.split()
        p = coord.split(':')
        g, a, v = p[0], p[1], p[2]
        t = p[3] if len(p) > 3 else 'jar'
        if scope == 'pin':
            pins[(g, a)] = v
        elif scope == 'bom':
            BOMS.append((g, a, v))
        else:
            seeds.append(dict(g=g, a=a, v=v, t=t, scope=scope))
    return seeds, pins


def dep_xml(g, a, v, t='jar', scope=None, excl=(), indent='      '):
    x = f'{indent}<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
    if t != 'jar':
        x += f'<type>{t}</type>'
    if scope and scope != 'compile':
        x += f'<scope>{scope}</scope>'
    if excl:
        x += '<exclusions>' + ''.join(
            f'<exclusion><groupId>{eg}</groupId><artifactId>{ea}</artifactId></exclusion>' for eg, ea in excl) + '</exclusions>'
    return x + '</dependency>'


def scratch_pom(directs, pins, sloppy):
    deps = []
    for d in directs:
        ex = sorted(s for s in sloppy if s != (d['g'], d['a']))
        deps.append(dep_xml(d['g'], d['a'], pins.get((d['g'], d['a']), d['v']), d['t'], d['scope'], ex))
    mgmt = []
    for (g, a), v in sorted(pins.items()):
        mgmt.append(dep_xml(g, a, v, 'jar', indent='        '))
        mgmt.append(dep_xml(g, a, v, 'aar', indent='        '))
    for g, a, v in BOMS:
        mgmt.append(f'        <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type><scope>import</scope></dependency>')
    return f'''<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>lock</groupId><artifactId>lock</artifactId><version>1</version>
  <dependencyManagement><dependencies>
{chr(10).join(mgmt)}
  </dependencies></dependencyManagement>
  <dependencies>
{chr(10).join(deps)}
  </dependencies>
</project>
'''


def run_maven(pom_text):
    os.makedirs(WORK, exist_ok=True)
    open(os.path.join(WORK, 'pom.xml'), 'w').write(pom_text)
    lst = os.path.join(WORK, 'list.txt')
    if os.path.exists(lst):
        os.remove(lst)
    r = subprocess.run(['mvn', '-B', f'-Dmaven.repo.local={REPO}', 'dependency:list',
                        f'-DoutputFile={lst}', '-DincludeScope=test', '-DexcludeTransitive=false'],
                       cwd=WORK, capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr, lst


def parse_list(lst):
    res = {}
    for line in open(lst):
        line = line.strip()
        if line.count(':') < 4 or ' ' in line.split(':')[0]:
            continue
        p = line.split(':')
        if len(p) == 5:
            g, a, t, v, s = p
        else:
            g, a, t, _c, v, s = p[:6]
        s = s.split()[0]
        res[(g, a, t)] = (v, s)
    return res


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.pom')


def pom_deps(g, a, v):
    """(g, a, versionspec, scope, optional) of the POM's own <dependencies>, with simple interpolation."""
    path = pom_path(g, a, v)
    if not os.path.exists(path):
        return []
    try:
        root = ET.parse(path).getroot()
    except ET.ParseError:
        return []
    ns = {'m': root.tag[1:].split('}')[0]} if root.tag.startswith('{') else {}
    q = (lambda t: 'm:' + t) if ns else (lambda t: t)
    props = {'project.version': v, 'version': v, 'project.groupId': g, 'pom.version': v}
    pe = root.find(q('properties'), ns)
    if pe is not None:
        for c in pe:
            props[c.tag.split('}')[-1]] = (c.text or '').strip()

    def interp(s):
        return re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
    out = []
    ds = root.find(q('dependencies'), ns)
    for d in (ds if ds is not None else []):
        f = lambda t: interp((d.findtext(q(t), default='', namespaces=ns) or '').strip())
        out.append((f('groupId'), f('artifactId'), f('version'), f('scope') or 'compile', f('optional') == 'true'))
    return out


def bom_versions():
    """g:a -> version managed by the imported BOMs (like a Gradle platform())."""
    out = {}
    for g, a, v in BOMS:
        path = pom_path(g, a, v)
        if not os.path.exists(path):
            continue
        root = ET.parse(path).getroot()
        ns = root.tag[1:].split('}')[0] if root.tag.startswith('{') else ''
        q = lambda t: f'{{{ns}}}{t}' if ns else t
        props = {'project.version': v, 'version': v}
        pe = root.find(q('properties'))
        if pe is not None:
            for c in pe:
                props[c.tag.split('}')[-1]] = (c.text or '').strip()
        for d in root.iter(q('dependency')):
            dv = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), d.findtext(q('version')) or '')
            if dv and '$' not in dv:
                out[(d.findtext(q('groupId')), d.findtext(q('artifactId')))] = dv.strip('[]')
    return out


def family(g, a):
    for fam in ALIGNED:
        if ':' in fam:
            fg, fa = fam.split(':')
            if g == fg and a.startswith(fa):
                return fam
        elif g == fam:
            return fam
    return None


def main():
    seeds, pins = read_seed()
    seed_pins = dict(pins)
    sloppy = {}          # (g, a) -> version requested (as jar) ; declared directly as aar
    for it in range(60):
        directs = list(seeds) + [dict(g=g, a=a, v=v, t='aar', scope='compile') for (g, a), v in sorted(sloppy.items())]
        rc, out, lst = run_maven(scratch_pom(directs, pins, set(sloppy)))
        m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', out)
        if m:
            tails = [c.split(' -> ')[-1].split(':') for c in m.group(1).split(', ')]
            cnt = {}
            for p in tails:
                cnt[(p[0], p[1])] = cnt.get((p[0], p[1]), 0) + 1
            ga = max(cnt, key=cnt.get)
            vs = [x for p in tails if (p[0], p[1]) == ga for x in spec_versions(p[3])]
            pins[ga] = vmax(vs)
            print(f'[{it}] range conflict {ga[0]}:{ga[1]} {sorted(set(vs))} -> pin {pins[ga]}', flush=True)
            continue
        m = re.search(r'No versions available for ([^:\s]+):([^:\s]+):[^:\s]+:(\S+) within specified range', out)
        if m:
            g, a, spec = m.groups()
            f = family(g, a)
            cands = [v for (pg, pa), v in pins.items() if f and family(pg, pa) == f]
            cands += [d['v'] for d in seeds if f and family(d['g'], d['a']) == f]
            if not cands:
                sys.exit(f'no version of {g}:{a} {spec} is served; pin one in deps.seed')
            pins[(g, a)] = vmax(cands)
            print(f'[{it}] {g}:{a} {spec} not served -> pin {pins[(g, a)]}', flush=True)
            continue
        m = re.search(r'The following artifacts could not be resolved: ((?:[\w.\-]+(?::[\w.\-]+){3,4}(?:, )?)+)', out)
        if m:
            missing = [x.strip() for x in m.group(1).split(', ')]
            new = 0
            for x in missing:
                p = x.split(':')
                g, a, t, v = p[0], p[1], p[2], p[-1]
                if t == 'jar' and (g, a) not in sloppy:
                    sloppy[(g, a)] = vmax([v] + ([pins[(g, a)]] if (g, a) in pins else [])
                                          + [d['v'] for d in seeds if (d['g'], d['a']) == (g, a)])
                    new += 1
                else:
                    sys.exit(f'cannot resolve {x}; fix deps.seed by hand\n' + out[-3000:])
            print(f'[{it}] {new} AARs named without <type>aar</type>: {sorted(a for g, a in sloppy)}', flush=True)
            continue
        if rc != 0:
            sys.exit('maven failed:\n' + '\n'.join(l for l in out.splitlines() if 'ERROR' in l)[:5000])
        resolved = parse_list(lst)
        # Gradle semantics: newest requested version wins; aligned families share the newest version
        byga, twice = {}, []
        for (g, a, t), (v, s) in sorted(resolved.items()):
            if (g, a) in byga:
                # KMP root artifacts come as .jar (common metadata only) and .aar (stub): keep the aar
                v0, t0 = byga[(g, a)]
                if v0 != v:
                    twice.append((g, a, vmax([v0, v])))
                t = 'aar' if 'aar' in (t, t0) else t
            byga[(g, a)] = (v, t)
        if twice:
            for g, a, v in twice:
                pins[(g, a)] = v
            print(f'[{it}] resolved under both jar and aar keys at different versions -> pin {twice}', flush=True)
            continue
        want = {}
        for (g, a), (v, t) in byga.items():
            for dg, da, spec, scope, opt in pom_deps(g, a, v):
                if opt or scope in ('test', 'provided', 'system') or (dg, da) not in byga:
                    continue
                vs = [x for x in spec_versions(spec) if '$' not in x]
                if vs:
                    want.setdefault((dg, da), []).extend(vs)
        for d in seeds:
            want.setdefault((d['g'], d['a']), []).append(d['v'])
        for (g, a), v in bom_versions().items():
            if (g, a) in byga:
                want.setdefault((g, a), []).append(v)
        fams = {}
        for (g, a), (v, t) in byga.items():
            f = family(g, a)
            if f:
                fams.setdefault(f, []).append(v)
        changed = []
        for (g, a), (v, t) in sorted(byga.items()):
            if (g, a) in seed_pins:
                continue  # explicit pin from the seed file wins
            cands = [v] + want.get((g, a), [])
            f = family(g, a)
            if f:
                cands += fams[f]
            best = vmax(cands)
            if cmpv(best, v) > 0:
                pins[(g, a)] = best
                changed.append(f'{g}:{a} {v}->{best}')
        if changed:
            print(f'[{it}] upgrade (newest wins / family alignment): {changed}', flush=True)
            continue
        break
    else:
        sys.exit('no fixpoint')

    # scopes: what the main seeds reach through compile/runtime edges is compile, else test/provided
    def reach(roots):
        seen, todo = set(), list(roots)
        while todo:
            ga = todo.pop()
            if ga in seen or ga not in byga:
                continue
            seen.add(ga)
            for dg, da, spec, scope, opt in pom_deps(ga[0], ga[1], byga[ga][0]):
                if not opt and scope in ('compile', 'runtime', ''):
                    todo.append((dg, da))
        return seen
    prov_set = reach([(d['g'], d['a']) for d in seeds if d['scope'] == 'provided'])
    test_set = reach([(d['g'], d['a']) for d in seeds if d['scope'] == 'test'])
    # sloppy AARs reached only from test roots are test-scoped
    main_set = reach([(d['g'], d['a']) for d in seeds if d['scope'] == 'compile'])
    lines = {'compile': [], 'provided': [], 'test': []}
    excl = [('*', '*')]
    for (g, a), (v, t) in sorted(byga.items()):
        if (g, a) in main_set:
            sc = 'compile'
        elif (g, a) in prov_set:
            sc = 'provided'
        elif (g, a) in test_set:
            sc = 'test'
        else:
            # reached only through a re-declared (sloppy) AAR: find which side reaches it
            sc = 'compile'
            print(f'note: {g}:{a} not reached by pom edges, kept as compile', file=sys.stderr)
        lines[sc].append(dep_xml(g, a, v, t, sc, excl, indent='    '))
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    body = []
    for sc in ('compile', 'provided', 'test'):
        body.append(f'    <!-- {sc}: {len(lines[sc])} -->')
        body += lines[sc]
    open(OUT, 'w').write(f'''<?xml version="1.0" encoding="UTF-8"?>
<!-- GENERATED by build-tools/lock-deps.py from build-tools/deps.seed. Do not edit; re-run the script. -->
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>com.rensarix</groupId>
  <artifactId>deps-lock</artifactId>
  <version>1.0-SNAPSHOT</version>
  <packaging>pom</packaging>
  <dependencies>
{chr(10).join(body)}
  </dependencies>
</project>
''')
    n = sum(len(v) for v in lines.values())
    naar = sum(1 for (g, a), (v, t) in byga.items() if t == 'aar')
    print(f'wrote {OUT}: {n} artifacts ({naar} AARs; compile {len(lines["compile"])}, provided {len(lines["provided"])}, test {len(lines["test"])})')


if __name__ == '__main__':
    main()
