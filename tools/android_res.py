#!/usr/bin/env python3
"""Build step run by Maven: gathers the sources to compile, unpacks the AARs that Maven copied, compiles the
resources with Debian's aapt, writes an R class per library package and Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
root, target = os.getcwd(), sys.argv[1]
aars, unpacked = os.path.join(target, "aars"), os.path.join(target, "aar")
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
gen, out = os.path.join(target, "generated-sources", "r"), os.path.join(target, "aapt")
test_aars = ("monitor-", "espresso-idling-resource-")


def fix_res(res):
    """Rewrites the aapt2-only spellings of the unpacked AAR resources into aapt v1 ones of the same meaning."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        kind = os.path.basename(os.path.dirname(path))
        with open(path, encoding="utf-8") as f:
            text = new = f.read()
        if kind.startswith("values"):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        elif kind.startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(unpacked, name)
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        if os.path.isdir(os.path.join(dest, "res")):
            fix_res(os.path.join(dest, "res"))
        jars = [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar"))
        into = test_classes if name.startswith(test_aars) else classes
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                z.extractall(into, [n for n in z.namelist() if not n.startswith("META-INF") or n.endswith(".kotlin_module")])
    return dest


def package_of(manifest):
    with open(manifest, encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def library_r(pkg, r_txt, table):
    """R of a library package: its own symbols, valued from the app's final table."""
    body = {}
    for line in open(r_txt, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) < 3 or (parts[1], parts[2]) not in table:
            continue
        body.setdefault(parts[1], []).append(table[(parts[1], parts[2])])
    if not body:
        return
    lines = ["package %s;" % pkg, "public final class R {"]
    for kind, decls in sorted(body.items()):
        lines.append("  public static final class %s {" % kind)
        lines += ["    " + d for d in decls]
        lines.append("  }")
    lines.append("}")
    path = os.path.join(gen, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def mirror_sources():
    """Gathers the app's sources and the outside-code stand-ins, but not the server stand-in, in target/src."""
    dest = os.path.join(target, "src")
    shutil.rmtree(dest, ignore_errors=True)
    for base in ("src/main/java", "stubs"):
        for dirpath, _, files in os.walk(os.path.join(root, base)):
            rel = os.path.relpath(dirpath, os.path.join(root, base))
            if base == "stubs" and rel.split(os.sep)[0] == "server":
                continue
            for name in files:
                if name.endswith((".java", ".kt")):
                    os.makedirs(os.path.join(dest, rel), exist_ok=True)
                    shutil.copy2(os.path.join(dirpath, name), os.path.join(dest, rel, name))


def main():
    mirror_sources()
    libs = [unpack(a) for a in sorted(glob.glob(os.path.join(aars, "*.aar")))]
    res_libs = [d for d in libs if os.path.isdir(os.path.join(d, "res")) and not os.path.basename(d).startswith(test_aars)]
    os.makedirs(gen, exist_ok=True)
    os.makedirs(out, exist_ok=True)
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", FRAMEWORK, "-S", os.path.join(root, "src", "main", "res")]
    for d in res_libs:
        cmd += ["-S", os.path.join(d, "res")]
    cmd += ["-J", gen, "--extra-packages", "it.taldalor.hydra:com.taldalor.audiweb",
            "--output-text-symbols", out, "-F", os.path.join(out, "resources.ap_")]
    subprocess.run(cmd, check=True)
    table = {}
    for line in open(os.path.join(out, "R.txt"), encoding="utf-8"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            java = "public static final %s %s = %s;" % (parts[0], parts[2], parts[3])
            table[(parts[1], parts[2])] = java.replace("= {", "= new int[]{") if parts[0] == "int[]" else java
    for d in res_libs:
        pkg = package_of(os.path.join(d, "AndroidManifest.xml"))
        if pkg != "androidx.cardview" and os.path.exists(os.path.join(d, "R.txt")):
            library_r(pkg, os.path.join(d, "R.txt"), table)
    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=it.taldalor.ilmessaggerofeed\n"
                % (manifest, os.path.join(out, "resources.ap_")))


main()
