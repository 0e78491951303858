#!/usr/bin/env python3
"""Android build steps that Maven lacks (run by exec-maven-plugin at generate-sources, from the project root).

Maven copies the AARs to target/aars/main and target/aars/test (initialize). This script
- unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes),
  and fails when a class comes from two AARs;
- rewrites the AARs' res/ (made for aapt2) so that Debian's aapt (v1) takes them, and runs aapt on the
  app's and the libraries' resources: target/resources.ap_, plus R.java for every library package with
  resources in target/generated-sources/r (the app's own generated R.java is dropped: src keeps a
  hand-written one whose ids res/values/public.xml pins; they are compared here);
- writes com/android/tools/test_config.properties, where Robolectric finds manifest and resources.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

APP = 'com.example.andrewselectricalplanner.mobile'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'  # API 29: knows no newer attributes
T = os.path.abspath('target')
GEN = f'{T}/generated-sources/r'


def unpack(aars, out, owner):
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for jar in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]:
                with zipfile.ZipFile(io.BytesIO(z.read(jar))) as j:
                    for e in j.infolist():
                        if e.is_dir() or e.filename == 'META-INF/MANIFEST.MF':
                            continue
                        if e.filename.endswith('.class'):
                            if e.filename in owner:
                                sys.exit(f'aar.py: {e.filename} is in {owner[e.filename]} and in {aar}')
                            owner[e.filename] = os.path.basename(aar)
                        j.extract(e, out)


def dedupe_styleable(m):
    seen = set()
    def attr(a):
        if a.group(1) in seen:
            return ''
        seen.add(a.group(1))
        return a.group(0)
    return re.sub(r'\s*<attr [^>]*?name="([^"]+)"[^>]*/>', attr, m.group(0))


def fix_values(x):
    x = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', x, flags=re.S)
    x = re.sub(r'<id (name="[^"]+")\s*/>', r'<item type="id" \1/>', x)
    x = re.sub(r'<id (name="[^"]+")>(.*?)</id>', r'<item type="id" \1>\2</item>', x)
    x = re.sub(r'<dimen (name="[^"]+")>([^<]*%)</dimen>', r'<item type="dimen" format="fraction" \1>\2</item>', x)
    x = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', '', m.group(0)), x)
    x = re.sub(r'\s*<attr [^>]*name="android:lStar"[^>]*/>', '', x)
    x = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', x)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe_styleable, x, flags=re.S)


def aar_res(aars):
    """Extracts and rewrites each AAR's res/ for aapt v1; returns [(res dir, package)]."""
    macros, files, out = {}, {}, []
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if 'R.txt' not in names or not z.read('R.txt').strip():
                continue
            pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            res = f'{T}/aar-res/{os.path.basename(aar)[:-4]}'
            out.append((res, pkg))
            for n in names:
                parts = n.split('/')
                if len(parts) != 3 or parts[0] != 'res' or not parts[2]:
                    continue
                v = re.search(r'-v(\d+)(-|$)', parts[1])
                if v and int(v.group(1)) >= 30:  # aapt v1 knows API 29 only
                    continue
                data = z.read(n)
                if n.endswith('.xml'):
                    data = data.decode()
                    macros.update(re.findall(r'<macro name="([^"]+)">(.*?)</macro>', data, re.S))
                files[f'{res}/{parts[1]}/{parts[2]}'] = data
    for path, data in files.items():
        if isinstance(data, str):
            data = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], data)
            data = re.sub(r'\s*android:lStar="[^"]*"', '', data)
            if os.path.basename(os.path.dirname(path)).startswith('values'):
                data = fix_values(data)
            else:
                data = data.replace('"@id/', '"@+id/')
            data = data.encode()
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
    return out


def ids(java):
    """{type.name: id} of an R.java."""
    out, kind = {}, None
    for line in open(java):
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m:
            out[f'{kind}.{m.group(1)}'] = int(m.group(2), 16)
    return out


def main():
    main_aars = sorted(glob.glob(f'{T}/aars/main/*.aar'))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(f'{T}/aars/test/*.aar')) if os.path.basename(a) not in names]
    owner = {}
    unpack(main_aars, f'{T}/classes', owner)
    unpack(test_aars, f'{T}/test-classes', owner)

    shutil.rmtree(f'{T}/aar-res', ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    libs = aar_res(main_aars)
    # the manifest that aapt sees lacks what the API 29 framework doesn't know; Robolectric reads the real one
    manifest = open('src/main/AndroidManifest.xml').read()
    os.makedirs(f'{T}/aapt', exist_ok=True)
    with open(f'{T}/aapt/AndroidManifest.xml', 'w') as f:
        f.write(re.sub(r'\s*android:dataExtractionRules="[^"]*"', '', manifest))
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', f'{T}/aapt/AndroidManifest.xml', '-S', 'src/main/res']
    for res, _ in libs:
        cmd += ['-S', res] if os.path.isdir(res) else []
    cmd += ['-I', FRAMEWORK, '-F', f'{T}/resources.ap_', '-m', '-J', GEN,
            '--extra-packages', ':'.join(sorted({p for _, p in libs}))]
    subprocess.run(cmd, check=True)

    app_r = f'{GEN}/{APP.replace(".", "/")}/R.java'
    built, wanted = ids(app_r), ids(f'src/main/java/{APP.replace(".", "/")}/R.java')
    wrong = {k: hex(v) for k, v in wanted.items() if built.get(k) != v}
    if wrong:
        sys.exit(f'aar.py: res/values/public.xml does not pin these ids of R.java: {wrong}')
    os.remove(app_r)
    # android:lStar was dropped above; its styleable index points at the library's own lStar instead
    for r in glob.glob(f'{GEN}/**/R.java', recursive=True):
        x = open(r).read()
        x = re.sub(r'(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)',
                   r'\1\n        public static final int ColorStateListItem_android_lStar = \2;', x)
        open(r, 'w').write(x)

    os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
    with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                f'android_resource_apk={T}/resources.ap_\n'
                f'android_custom_package={APP}\n')


main()
