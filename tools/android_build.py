#!/usr/bin/env python3
"""Android build step run by Maven (generate-sources): what the Android Gradle plugin would do.

- unpacks each AAR in target/aars: its classes.jar and libs/*.jar into target/classes;
- copies its res/ into target/aar-res with the rewrites Debian's aapt v1 needs (see README);
- runs aapt over the app's res/, assets/ and the libraries' res/ and assets/ into target/resources.ap_,
  generating R for the app, for com.lorbefen.homegenie and for each library package;
- unpacks the classes of Robolectric's own AARs into target/test-classes;
- writes com/android/tools/test_config.properties for Robolectric.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
for prefix, uri in (('android', ANDROID), ('app', 'http://schemas.android.com/apk/res-auto'),
                    ('tools', 'http://schemas.android.com/tools'), ('aapt', 'http://schemas.android.com/aapt')):
    ET.register_namespace(prefix, uri)

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29
APP_PACKAGE = 'com.lorbefen.homegenieplus'
EXTRA_PACKAGES = ['com.lorbefen.homegenie']


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', out))


def api_of(folder):
    m = re.search(r'-v(\d+)(-|$)', folder)
    return int(m.group(1)) if m else 0


def rewrite_values(path, known_attrs, macros):
    tree = ET.parse(path)
    root = tree.getroot()
    changed = False
    for parent in root.iter():
        for i, el in enumerate(list(parent)):
            if el.tag in ('id', 'font') and parent is root:          # R2
                el.attrib['type'] = el.tag
                el.tag = 'item'
                changed = True
            elif el.tag == 'macro':                                  # R3
                parent.remove(el)
                changed = True
            elif el.tag == 'dimen' and (el.text or '').strip().endswith('%'):   # R10
                el.tag = 'item'
                el.attrib['type'] = 'dimen'
                el.attrib['format'] = 'fraction'
                changed = True
            elif el.tag == 'attr' and el.attrib.get('name', '').startswith('android:'):
                name = el.attrib['name'][8:]
                if parent.tag == 'declare-styleable' and name not in known_attrs:   # R5
                    el.attrib['name'] = 'android_' + name
                    el.attrib.setdefault('format', 'reference|color|float|dimension|integer|boolean|string')
                    changed = True
                elif 'format' in el.attrib:                          # R4
                    del el.attrib['format']
                    changed = True
            elif el.tag == 'item' and el.attrib.get('name', '').startswith('android:') \
                    and el.attrib['name'][8:] not in known_attrs:
                parent.remove(el)                                    # style items unknown to API 29
                changed = True
    return tree if changed else None


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
            for el in ET.parse(f).getroot():
                if el.tag == 'macro':
                    macros[el.attrib['name']] = (el.text or '').strip()
    return macros


def copy_res(src, dst, known_attrs, macros, ids):
    os.makedirs(dst, exist_ok=True)
    for folder in sorted(os.listdir(src)):
        if api_of(folder) > MAX_API:                                 # R1
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, name), os.path.join(dst, folder, name)
            if not name.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            if folder.startswith('values'):
                tree = rewrite_values(s, known_attrs, macros)
                if tree is not None:
                    tree.write(d, encoding='utf-8', xml_declaration=True)
                else:
                    shutil.copyfile(s, d)
            else:
                shutil.copyfile(s, d)
            with open(d, encoding='utf-8') as fh:
                text = fh.read()
            ids.update(re.findall(r'@\+id/(\w+)', text))
            if '@macro/' in text:
                while '@macro/' in text:
                    text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
                with open(d, 'w', encoding='utf-8') as fh:
                    fh.write(text)


def read_symbols(path):
    symbols = {}
    with open(path) as fh:
        for line in fh:
            parts = line.rstrip('\n').split(' ', 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(package, lib_symbols, app_symbols, gen):
    body = {}
    for (kind, name) in sorted(lib_symbols):
        if (kind, name) not in app_symbols:
            continue
        jtype, value = app_symbols[(kind, name)]
        if jtype == 'int[]':
            value = 'new int[] ' + value
        body.setdefault(kind, []).append(f'    public static {jtype} {name} = {value};')
    out = os.path.join(gen, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as fh:
        fh.write(f'package {package};\n\npublic final class R {{\n')
        for kind in sorted(body):
            fh.write(f'  public static final class {kind} {{\n' + '\n'.join(body[kind]) + '\n  }\n')
        fh.write('}\n')


def main(base):
    target = os.path.join(base, 'target')
    classes = os.path.join(target, 'classes')
    gen = os.path.join(target, 'generated-sources', 'r')
    work = os.path.join(target, 'aar-work')
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    known_attrs = framework_attrs()

    libs = []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, 'unpacked', name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if member.endswith('.class'):
                            z.extract(member, classes)
        manifest = os.path.join(out, 'AndroidManifest.xml')
        package = ET.parse(manifest).getroot().attrib.get('package') if os.path.exists(manifest) else None
        libs.append((name, out, package))

    lib_res = [os.path.join(o, 'res') for _, o, _ in libs if os.path.isdir(os.path.join(o, 'res'))]
    macros = collect_macros(lib_res)
    ids = set()
    res_args = []
    for name, out, _ in libs:
        if os.path.isdir(os.path.join(out, 'res')):
            dst = os.path.join(work, 'res', name)
            copy_res(os.path.join(out, 'res'), dst, known_attrs, macros, ids)
            res_args += ['-S', dst]
    ids_dir = os.path.join(work, 'res', '_ids', 'values')                      # R9
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, 'ids.xml'), 'w') as fh:
        fh.write('<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')
    res_args += ['-S', os.path.dirname(ids_dir)]

    symbols_dir = os.path.join(work, 'symbols')
    os.makedirs(symbols_dir)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(base, 'src', 'main', 'res')] + res_args + [
           '-A', os.path.join(base, 'src', 'main', 'assets')] + [
           arg for _, out, _ in libs if os.path.isdir(os.path.join(out, 'assets')) and os.listdir(os.path.join(out, 'assets'))
           for arg in ('-A', os.path.join(out, 'assets'))] + [
           '-I', FRAMEWORK, '-J', gen, '--output-text-symbols', symbols_dir,
           '--extra-packages', ':'.join(EXTRA_PACKAGES), '-F', apk]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stderr)
        sys.exit(result.returncode)

    app_symbols = read_symbols(os.path.join(symbols_dir, 'R.txt'))
    packages = {}
    for name, out, package in libs:
        r_txt = os.path.join(out, 'R.txt')
        if package and os.path.exists(r_txt) and package not in [APP_PACKAGE] + EXTRA_PACKAGES:
            packages.setdefault(package, set()).update(read_symbols(r_txt))
    for package, lib_symbols in packages.items():
        write_library_r(package, lib_symbols, app_symbols, gen)

    main_aars = {os.path.basename(a) for a in glob.glob(os.path.join(target, 'aars', '*.aar'))}
    for aar in sorted(glob.glob(os.path.join(target, 'test-aars', '*.aar'))):      # Robolectric's own AARs
        if os.path.basename(aar) not in main_aars:
            with zipfile.ZipFile(aar) as z, zipfile.ZipFile(z.open('classes.jar')) as jar:
                for member in jar.namelist():
                    if member.endswith('.class'):
                        jar.extract(member, os.path.join(target, 'test-classes'))

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as fh:
        fh.write(f'android_merged_manifest={base}/src/main/AndroidManifest.xml\n'
                 f'android_resource_apk={apk}\n'
                 f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main(os.path.abspath(sys.argv[1]))
