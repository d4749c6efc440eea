#!/usr/bin/env python3
"""Build step run by Maven (process-classes): compiles the older-version classes written against ActionBarSherlock.
ActionBarSherlock 4.4.0 is served only as source (an apklib). It builds on the old support library r7, which cannot
share a class path with the support library 28 of the current program (same class names), so ActionBarSherlock and
the old classes named in the pom are compiled here, after the program, into target/abs-classes, which is on no run
or test class path.
Arguments: project dir, build dir, javac, android-all jar, support-v4 r7 jar, ActionBarSherlock apklib,
framework-res.apk, then the old source files (relative to src/main/java)."""
import os, shutil, subprocess, sys, zipfile

base, target, javac, android_all, r7, apklib, framework = sys.argv[1:8]
old = [os.path.join(base, 'src', 'main', 'java', f) for f in sys.argv[8:]]
work = os.path.join(target, 'abs')
lib = os.path.join(work, 'actionbarsherlock')
shutil.rmtree(work, ignore_errors=True)
with zipfile.ZipFile(apklib) as z:
    z.extractall(lib)
src = os.path.join(lib, 'src')

# two fixes to the unpacked copy: BuildConfig is made by the library's own build; in SearchView's SearchAutoComplete
# (an AutoCompleteTextView) the call ensureImeVisible(this, true) also matches the @hide
# AutoCompleteTextView.ensureImeVisible(boolean) that android-all shows, so it is qualified
with open(os.path.join(src, 'com', 'actionbarsherlock', 'BuildConfig.java'), 'w') as f:
    f.write('package com.actionbarsherlock;\n\npublic final class BuildConfig {\n'
            '    public static final boolean DEBUG = false;\n}\n')
p = os.path.join(src, 'com', 'actionbarsherlock', 'widget', 'SearchView.java')
text = open(p, encoding='utf-8').read()
assert text.count('ensureImeVisible(this, true)') == 1
open(p, 'w', encoding='utf-8').write(text.replace('ensureImeVisible(this, true)',
                                                  'SearchView.ensureImeVisible(this, true)'))

gen = os.path.join(work, 'gen')
os.makedirs(gen)
subprocess.run(['aapt', 'package', '-f', '-m', '-M', os.path.join(lib, 'AndroidManifest.xml'), '-I', framework,
                '-S', os.path.join(lib, 'res'), '-J', gen], check=True)

sources = [os.path.join(root, f) for d in (src, gen) for root, _, files in os.walk(d) for f in files
           if f.endswith('.java')]
out = os.path.join(target, 'abs-classes')
shutil.rmtree(out, ignore_errors=True)
os.makedirs(out)
with open(os.path.join(work, 'sources.txt'), 'w') as f:
    f.write('\n'.join('"%s"' % s for s in sources + old))
# r7 first: target/classes also holds the support library 28 classes of the same names
cp = os.pathsep.join([r7, os.path.join(target, 'classes'), android_all])
subprocess.run([javac, '-nowarn', '-Xlint:none', '-XDsuppressNotes', '-source', '11', '-target', '11', '-proc:none',
                '-implicit:none', '-encoding', 'UTF-8', '-d', out, '-cp', cp,
                '@' + os.path.join(work, 'sources.txt')], check=True)
