# Unpacks the AARs' classes and links src/main/res with the AARs' res into R and target/resources.ap_
# with Debian's aapt2, which lacks <macro> and knows framework resources up to API 29 only.
import pathlib, re, subprocess, zipfile

t = pathlib.Path('target')
fw = '/usr/share/android-framework-res/framework-res.apk'
packages, zips = [], []
for aar in sorted((t / 'aar').glob('*.aar')):
    d = t / 'aar-x' / aar.stem
    zipfile.ZipFile(aar).extractall(d)
    out = t / ('test-classes' if aar.stem.startswith(('monitor', 'espresso')) else 'classes')
    for jar in [d / 'classes.jar', *d.glob('libs/*.jar')]:
        if jar.exists():
            zipfile.ZipFile(jar).extractall(out)
    if not (d / 'res').is_dir():
        continue
    files = list((d / 'res').rglob('*.xml'))
    macros = {}
    for f in files:
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text()))
    for f in files:
        s = f.read_text()
        s = re.sub(r'\s*<macro name=[^>]*>[^<]*</macro>', '', s)
        while '@macro/' in s:
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
        s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        s = re.sub(r'\s*android:lStar="[^"]*"', '', s)
        s = re.sub(r'@android:color/system_\w+', '#808080', s)
        f.write_text(s)
    subprocess.run(['aapt2', 'compile', '--dir', d / 'res', '-o', f'{d}.zip'], check=True)
    packages.append(re.search(r'package="([^"]+)"', (d / 'AndroidManifest.xml').read_text())[1])
    zips += ['-R', f'{d}.zip']
subprocess.run(['aapt2', 'compile', '--dir', 'src/main/res', '-o', t / 'app.zip'], check=True)
subprocess.run(['aapt2', 'link', '--auto-add-overlay', '-I', fw, '--manifest', 'src/main/AndroidManifest.xml',
                '-A', 'src/main/assets', '-o', t / 'resources.ap_', '--java', t / 'generated-sources/r',
                '--extra-packages', ':'.join(packages), *zips, '-R', t / 'app.zip'], check=True)
