#!/usr/bin/env python3
"""Puts the AARs' classes on Maven's class paths and makes R and resources.ap_ with Debian's aapt2.

Maven writes the AAR paths to target/aars.txt and target/test-aars.txt (dependency plugin); this unzips
their classes.jar and libs/*.jar into target/classes (test-only ones into target/test-libs), compiles
each library's res/ and src/main/res, links them against framework-res.apk, and tells Robolectric
where resources.ap_ is.
"""
import os, re, subprocess, sys, zipfile, io

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
aapt_dir = os.path.join(target, "aapt")
framework = "/usr/share/android-framework-res/framework-res.apk"
os.makedirs(aapt_dir, exist_ok=True)


def paths(name):
    f = os.path.join(target, name)
    if not os.path.exists(f):
        return []
    return [p for p in open(f).read().strip().split(os.pathsep) if p]


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(n))) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class"):
                            jar.extract(entry, dest)


def run(*cmd):
    subprocess.run(cmd, check=True)


zips, packages = [], []
for aar in paths("aars.txt"):
    unpack_classes(aar, os.path.join(target, "classes"))
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read("AndroidManifest.xml").decode()
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        if rtxt.strip():
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if any(n.startswith("res/") and not n.endswith("/") for n in names):
            res = os.path.join(aapt_dir, name, "res")
            if not os.path.isdir(res):
                for n in names:
                    if n.startswith("res/") and not n.endswith("/"):
                        z.extract(n, os.path.join(aapt_dir, name))
            out = os.path.join(aapt_dir, name + ".zip")
            if not os.path.exists(out):
                run("aapt2", "compile", "--dir", res, "-o", out)
            zips.append(out)
for aar in paths("test-aars.txt"):
    unpack_classes(aar, os.path.join(target, "test-libs"))

app_zip = os.path.join(aapt_dir, "app.zip")
run("aapt2", "compile", "--dir", os.path.join(base, "src/main/res"), "-o", app_zip)
gen = os.path.join(target, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
apk = os.path.join(aapt_dir, "resources.ap_")
cmd = ["aapt2", "link", "-o", apk, "-I", framework, "--manifest", os.path.join(base, "src/main/AndroidManifest.xml"),
       "--java", gen, "--custom-package", "com.rennelio", "--auto-add-overlay"]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
for z in zips + [app_zip]:
    cmd += ["-R", z]
run(*cmd)

config = os.path.join(target, "test-config", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=" + apk + "\n")
