#!/usr/bin/env python3
"""Android resource step of the Maven build (shared/BUILD.md, section 4, steps 2-9).

Unpacks the AARs' classes, links src/main/res and the libraries' res with Debian's aapt to the ids
of the given R.java, and writes the library R classes and Robolectric's test_config.properties.
Standard library only.
"""
import argparse, os, re, shutil, subprocess, sys, zipfile

p = argparse.ArgumentParser()
p.add_argument('--basedir', required=True)
p.add_argument('--android-all', required=True)
a = p.parse_args()

BASE = a.basedir
T = os.path.join(BASE, 'target')
AND = os.path.join(T, 'android')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PKG = 'com.selrovel.scrm'
APP_SRC = os.path.join(BASE, 'src/main/java')
APP_RES = os.path.join(BASE, 'src/main/res')
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write('\n'.join(l for l in (r.stdout + r.stderr).splitlines()
                                   if 'beyond type entryCount' not in l) + '\n')
        sys.exit('failed: ' + ' '.join(cmd[:3]))
    return r.stdout


def fresh(d):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
    return d


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


# --- step 2/3: unpack each AAR's classes and copy its res ---------------------------------------
ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
PCT_DIMEN = re.compile(r'<dimen\s+name="([^"]+)">\s*([0-9.]+%)\s*</dimen>')
ANDROID_ATTR_FMT = re.compile(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]+")(?:\s+format="[^"]*")?')
PLUS_ID = re.compile(r'@\+id/([A-Za-z0-9_.]+)')

libs = []  # (name, package, res dir or None, R.txt text)
for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
    aar_dir = os.path.join(T, 'aars', scope)
    if not os.path.isdir(aar_dir):
        continue
    out_classes = os.path.join(T, classes)
    os.makedirs(out_classes, exist_ok=True)
    for aar in sorted(os.listdir(aar_dir)):
        if not aar.endswith('.aar'):
            continue
        name = aar[:-4]
        with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with zipfile.ZipFile(z.open(entry)) as jar:
                        for je in jar.namelist():
                            if je.endswith('/') or je == 'META-INF/MANIFEST.MF':
                                continue
                            dst = os.path.join(out_classes, je)
                            os.makedirs(os.path.dirname(dst), exist_ok=True)
                            with open(dst, 'wb') as f:
                                f.write(jar.read(je))
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            rtxt = z.read('R.txt').decode('utf-8') if 'R.txt' in z.namelist() else ''
            res_entries = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            res_dir = None
            if res_entries:
                res_dir = fresh(os.path.join(AND, 'lib-res', name))
                ids = set()
                for e in res_entries:
                    data = z.read(e)
                    rel = e[len('res/'):]
                    if e.endswith('.xml'):
                        text = data.decode('utf-8')
                        if rel.startswith('values'):
                            text = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
                            text = PCT_DIMEN.sub(r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
                            text = ANDROID_ATTR_FMT.sub(r'<attr \1', text)
                        else:
                            ids.update(PLUS_ID.findall(text))
                        data = text.encode('utf-8')
                    dst = os.path.join(res_dir, rel)
                    os.makedirs(os.path.dirname(dst), exist_ok=True)
                    with open(dst, 'wb') as f:
                        f.write(data)
                if ids:
                    write(os.path.join(res_dir, 'values', 'zz_forward_ids.xml'),
                          '<resources>\n' + ''.join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids))
                          + '</resources>\n')
        libs.append((name, package, res_dir, rtxt))

# --- step 4: framework supplement for API 30+ public resources ---------------------------------
present = set()
for m in re.finditer(r'resource 0x[0-9a-f]+ android:(\w+)/(\S+?):', run(['aapt', 'dump', 'resources', FRAMEWORK])):
    present.add((m.group(1), m.group(2).replace('.', '_')))
types = ['attr', 'color', 'dimen', 'integer', 'string', 'id', 'bool', 'fraction', 'array', 'drawable']
javap = run(['javap', '-constants', '-cp', a.android_all] + ['android.R$' + t for t in types])
sup_res = fresh(os.path.join(AND, 'supplement-res'))
entries, publics = [], []
current = None
for line in javap.splitlines():
    m = re.match(r'public final class android\.R\$(\w+)', line.strip())
    if m:
        current = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
    if not m or current is None or (current, m.group(1)) in present:
        continue
    n, rid = m.group(1), int(m.group(2)) & 0xffffffff
    entries.append({
        'attr': '<attr name="%s" format="%s"/>' % (n, 'float' if n == 'lStar' else
                                                  'reference|string|integer|boolean|color|float|dimension|fraction'),
        'color': '<color name="%s">#ff000000</color>' % n,
        'dimen': '<dimen name="%s">0dp</dimen>' % n,
        'integer': '<integer name="%s">0</integer>' % n,
        'string': '<string name="%s">%s</string>' % (n, n),
        'id': '<item type="id" name="%s"/>' % n,
        'bool': '<bool name="%s">false</bool>' % n,
        'fraction': '<item type="fraction" name="%s">0%%</item>' % n,
        'array': '<array name="%s"/>' % n,
        'drawable': '<drawable name="%s">#00000000</drawable>' % n,
    }[current])
    publics.append('<public type="%s" name="%s" id="0x%08x"/>' % (current, n, rid))
write(os.path.join(sup_res, 'values', 'supplement.xml'),
      '<resources>\n' + '\n'.join(entries + publics) + '\n</resources>\n')
write(os.path.join(AND, 'supplement-manifest', 'AndroidManifest.xml'),
      '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
SUPPLEMENT = os.path.join(AND, 'android-supplement.apk')
run(['aapt', 'package', '-f', '-x', '-M', os.path.join(AND, 'supplement-manifest', 'AndroidManifest.xml'),
     '-S', sup_res, '-F', SUPPLEMENT])

# --- step 5: public.xml and ids.xml from R.java, for resources src/main/res defines -------------
rjava = open(os.path.join(APP_SRC, 'com/selrovel/scrm/R.java'), encoding='utf-8').read()
given = {}  # (type, name) -> id
for block in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for m in re.finditer(r'public static int (\w+) = (-?\d+);', block.group(2)):
        given[(block.group(1), m.group(1))] = int(m.group(2))

defined = {}  # (type, name_with_underscores) -> name as defined
VALUE_TAG = re.compile(r'<(string|color|dimen|bool|integer|style|array|string-array|integer-array|plurals|drawable)\s+name="([^"]+)"')
ITEM_TAG = re.compile(r'<item\s+[^>]*?(?:type="(\w+)"\s+name="([^"]+)"|name="([^"]+)"\s+type="(\w+)")')
for d in sorted(os.listdir(APP_RES)) if os.path.isdir(APP_RES) else []:
    kind = d.split('-')[0]
    for f in os.listdir(os.path.join(APP_RES, d)):
        path = os.path.join(APP_RES, d, f)
        if kind == 'values':
            text = open(path, encoding='utf-8').read()
            for t, n in VALUE_TAG.findall(text):
                t = {'string-array': 'array', 'integer-array': 'array'}.get(t, t)
                defined[(t, n.replace('.', '_'))] = n
            for t1, n1, n2, t2 in ITEM_TAG.findall(text):
                defined[(t1 or t2, (n1 or n2).replace('.', '_'))] = n1 or n2
        else:
            defined[(kind, f.split('.')[0])] = f.split('.')[0]
pin_res = fresh(os.path.join(AND, 'pinned-res'))
pinned = {k: v for k, v in given.items() if k in defined or k[0] == 'id'}
write(os.path.join(pin_res, 'values', 'public.xml'), '<resources>\n' + ''.join(
    '  <public type="%s" name="%s" id="0x%08x"/>\n' % (t, defined.get((t, n), n), i)
    for (t, n), i in sorted(pinned.items())) + '</resources>\n')
write(os.path.join(pin_res, 'values', 'ids.xml'), '<resources>\n' + ''.join(
    '  <item type="id" name="%s"/>\n' % n for (t, n) in sorted(pinned) if t == 'id') + '</resources>\n')

# --- step 6: link -------------------------------------------------------------------------------
RGEN = fresh(os.path.join(AND, 'r-gen'))
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK, '-I', SUPPLEMENT,
       '-S', APP_RES, '-S', pin_res]
for name, _, res_dir, _ in sorted(libs):
    if res_dir:
        cmd += ['-S', res_dir]
if os.path.isdir(os.path.join(BASE, 'src/main/assets')):
    cmd += ['-A', os.path.join(BASE, 'src/main/assets')]
cmd += ['-F', os.path.join(AND, 'resources.ap_'), '-J', RGEN, '--output-text-symbols', AND]
run(cmd)

linked = {}  # (type, name) -> value text
for line in open(os.path.join(AND, 'R.txt'), encoding='utf-8'):
    parts = line.rstrip('\n').split(' ', 3)
    if len(parts) == 4:
        linked[(parts[1], parts[2])] = (parts[0], parts[3])

# --- step 8: every pinned id keeps R.java's value ------------------------------------------------
bad = ['%s/%s: R.java 0x%08x, aapt %s' % (t, n, i, linked.get((t, n), ('', 'missing'))[1])
       for (t, n), i in sorted(pinned.items())
       if linked.get((t, n), ('', ''))[1] != '0x%08x' % i]
if bad:
    sys.exit('resource ids differ from R.java:\n  ' + '\n  '.join(bad))

# --- step 7: library R classes -------------------------------------------------------------------
gen = fresh(os.path.join(T, 'generated-sources', 'aapt'))
by_pkg = {}
for name, package, _, rtxt in libs:
    if package == PKG or not rtxt.strip():
        continue
    by_pkg.setdefault(package, set()).update(
        (l.split(' ', 3)[1], l.split(' ', 3)[2]) for l in rtxt.splitlines() if l.count(' ') >= 3)
for package, symbols in sorted(by_pkg.items()):
    classes = {}
    for t, n in sorted(symbols):
        if (t, n) not in linked:
            continue  # a symbol only an older dependency version lists
        kind, value = linked[(t, n)]
        classes.setdefault(t, []).append('    public static %s %s = %s;' % (
            kind, n, value.replace('{', 'new int[] {') if kind == 'int[]' else value))
    body = ''.join('  public static final class %s {\n%s\n  }\n' % (t, '\n'.join(f)) for t, f in sorted(classes.items()))
    write(os.path.join(gen, *package.split('.'), 'R.java'),
          'package %s;\n\npublic final class R {\n%s}\n' % (package, body))

# --- step 9: Robolectric's test config ------------------------------------------------------------
write(os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'),
      'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
      % (MANIFEST, os.path.join(AND, 'resources.ap_'), PKG))
