#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks every AAR of the resolved tree, puts its classes on the
class path (target/classes), makes its resources readable by Debian's aapt v1, then runs aapt over the app's
manifest and res with every AAR's res. aapt writes R for the app and the other packages named below, and the
resource package that Robolectric reads (target/test-classes/com/android/tools/test_config.properties)."""
import os, re, shutil, subprocess, sys, zipfile

base, framework, target = sys.argv[1], sys.argv[2], sys.argv[3]
out = sys.argv[4] if len(sys.argv) > 4 else target
main = os.path.join(base, 'src', 'main')
APP_PACKAGES = ['com.zenvira.whitenoise.library', 'com.zenvira.library', 'com.zenvira.whitenoise',
                'com.zenvira.core', 'com.zenvira.whitenoisebase']
FRAMEWORK_API = 33


def fix_values(text):
    text = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<id name=("[^"]*")>\s*</id>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<dimen name=("[^"]*")>([^<]*%)</dimen>', r'<item type="dimen" name=\1>\2</item>', text)

    def styleable(m):
        return re.sub(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]*")(?:\s+format="[^"]*")?',
                      r'<attr \1', m.group(0))
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)


def unpack(aar, dest, classes):
    # a few classes of the old support library 28 (android.support.v4.os.ResultReceiver, IconCompatParcelizer, ...)
    # stand in androidx.core too: there the androidx copy is kept
    support = '/com/android/support/' in aar
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, 'classes.jar')]
    libs = os.path.join(dest, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if n.endswith('.class') and not n.startswith('META-INF/'):
                        if not (support and os.path.exists(os.path.join(classes, n))):
                            z.extract(n, classes)
    res = os.path.join(dest, 'res')
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) > FRAMEWORK_API:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml') and os.path.basename(root).startswith('values'):
                for name, value in re.findall(r'<macro name="([^"]*)">([^<]*)</macro>',
                                              open(os.path.join(root, f), encoding='utf-8').read()):
                    macros[name] = value.strip()
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding='utf-8').read()
            new = re.sub(r'\s*<macro name="[^"]*">[^<]*</macro>', '', text)
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
            if os.path.basename(root).startswith('values'):
                new = fix_values(new)
            else:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)


def main_():
    classes = os.path.join(target, 'aar-classes')
    os.makedirs(os.path.join(target, 'native'), exist_ok=True)  # gcc writes libwhitenoise.so there
    aars = re.findall(r'(/\S+\.aar)', open(os.path.join(target, 'aars.txt')).read())
    res_dirs, packages = [], list(APP_PACKAGES)
    for aar in sorted(set(aars)):
        dest = os.path.join(target, 'aar', os.path.basename(aar)[:-4])
        if not os.path.exists(os.path.join(dest, '.done')):
            shutil.rmtree(dest, ignore_errors=True)
            unpack(aar, dest, classes)
            open(os.path.join(dest, '.done'), 'w').close()
        rtxt = os.path.join(dest, 'R.txt')
        # the old support library 28 AARs hold the same resources as their androidx twins, some attrs in formats
        # aapt calls incompatible: leave their res out; their R classes still come from the merged table
        if os.path.isdir(os.path.join(dest, 'res')) and '/com/android/support/' not in aar:
            res_dirs.append(os.path.join(dest, 'res'))
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(dest, 'AndroidManifest.xml')).read()).group(1)
            packages.append(pkg)
    if out == target:
        shutil.copytree(classes, os.path.join(target, 'classes'), dirs_exist_ok=True)
    gen = os.path.join(out, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(out, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(main, 'AndroidManifest.xml'), '-I', framework, '-S', os.path.join(main, 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(main, 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets, '-0', 'wnd', '-0', 'caf']  # the engine opens sound assets with openFd
    cmd += ['-J', gen, '--extra-packages', ':'.join(dict.fromkeys(packages)), '-F', apk]
    subprocess.run(cmd, check=True)
    config = os.path.join(out, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(main, 'AndroidManifest.xml'))
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=com.zenvira.whitenoise.lite\n')


main_()
