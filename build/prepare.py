#!/usr/bin/env python3
"""Android steps that Maven lacks, run in generate-sources (see pom.xml).

1. Puts the classes of each AAR that maven-dependency-plugin copied to target/aars on the class
   path (target/classes, or target/test-classes for test scope).
2. Copies src/main/java, less the files named in build/pending.txt, to target/app-src: the
   compiler reads that copy.
3. Builds target/assets: src/main/assets, if any, plus master.sqlite made from
   src/main/schema/master.sql (the per-user database's base schema).
4. Runs Debian's aapt on the app's res, the AARs' res and target/assets, compiles the R classes it
   writes and writes the three keys Robolectric reads (com/android/tools/test_config.properties).
"""
import os, re, shutil, sqlite3, subprocess, sys, zipfile

ROOT = os.path.abspath(os.path.dirname(os.path.dirname(__file__)))
T = os.path.join(ROOT, "target")
APP_PACKAGE = "com.galletix.thundersales"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    j.extractall(dest, [n for n in j.namelist() if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])


def aar_res(aar, out):
    """Extracts an AAR's res with the rewrites aapt v1 needs; returns its package or None."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if not any(n.startswith("res/") and not n.endswith("/") for n in names):
            return None
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        has_r = "R.txt" in names and z.read("R.txt").strip()
        for n in names:
            if not n.startswith("res/") or n.endswith("/"):
                continue
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                if n.startswith("res/values"):
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return package if has_r else ""


def copy_sources():
    src = os.path.join(ROOT, "src/main/java")
    out = os.path.join(T, "app-src")
    with open(os.path.join(ROOT, "build/pending.txt")) as f:
        pending = {l.strip() for l in f if l.strip() and not l.startswith("#")}
    shutil.rmtree(out, ignore_errors=True)
    for d, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(d, name), src)
            if rel in pending:
                continue
            os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(src, rel), os.path.join(out, rel))


def build_assets():
    out = os.path.join(T, "assets")
    shutil.rmtree(out, ignore_errors=True)
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        shutil.copytree(os.path.join(ROOT, "src/main/assets"), out)
    os.makedirs(out, exist_ok=True)
    db = sqlite3.connect(os.path.join(out, "master.sqlite"))
    with open(os.path.join(ROOT, "src/main/schema/master.sql")) as f:
        db.executescript(f.read())
    db.close()
    return out


def main():
    classes = os.path.join(T, "classes")
    test_classes = os.path.join(T, "test-classes")
    res_dirs, packages = [], []
    aars = os.path.join(T, "aars")
    for scope in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        for name in sorted(os.listdir(os.path.join(aars, scope))):
            aar = os.path.join(aars, scope, name)
            unzip_classes(aar, test_classes if scope == "test" else classes)
            if scope == "test":
                continue
            out = os.path.join(T, "aar-res", name[:-4])
            shutil.rmtree(out, ignore_errors=True)
            package = aar_res(aar, out)
            if package is not None:
                res_dirs.append(os.path.join(out, "res"))
            if package:
                packages.append(package)

    copy_sources()

    gen = os.path.join(T, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-S", os.path.join(ROOT, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-A", build_assets(), "-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(packages))), "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)

    r_files = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith(".java")]
    subprocess.run(["javac", "-nowarn", "--release", "17", "-d", classes] + r_files, check=True)

    cfg = os.path.join(test_classes, "com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    sys.exit(main())
