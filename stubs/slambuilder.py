# Stand-in for the SLAM map builder that shares Rattletrap's map folder (/rattletrap/slmmap): AGVs upload
# supplementary SLAM data through Rattletrap (REST POST /rattletrap/updateAgvMap/{z}/{h} or the Netty upload
# server) into data/Z<z>/H<h>/data/; the builder turns them into the next map version, which AGVs fetch with
# GET /rattletrap/downloadAgvMap/{z}?currentVersion=&slamHeight= (newest zip of data/Z<z>/H<h>/res/).
# Each run builds, for every Z/H folder with new data, res/meta_Z<z>_H<h>_V<n>_<epoch ms>.zip holding the
# previous map's files and the new data files, and moves the data files to data/bak/Z<z>/H<h>/.
# The AGV's currentVersion is the <epoch ms> part of the name.
#
#   python3 stubs/slambuilder.py [--root /rattletrap/slmmap]
import argparse, glob, os, re, shutil, time, zipfile


def build(root):
    built = []
    for data_dir in sorted(glob.glob(os.path.join(root, "data", "Z*", "H*", "data"))):
        files = sorted(f for f in glob.glob(os.path.join(data_dir, "*")) if os.path.isfile(f))
        if not files:
            continue
        zh = os.path.dirname(data_dir)
        z, h = os.path.basename(os.path.dirname(zh)), os.path.basename(zh)
        res = os.path.join(zh, "res")
        os.makedirs(res, exist_ok=True)
        maps = sorted(glob.glob(os.path.join(res, "meta_*_V*_*.zip")),
                      key=lambda p: int(re.search(r"_V(\d+)_", p).group(1)))
        version = int(re.search(r"_V(\d+)_", maps[-1]).group(1)) + 1 if maps else 1
        target = os.path.join(res, "meta_%s_%s_V%d_%d.zip" % (z, h, version, int(time.time() * 1000)))
        with zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as out:
            if maps:
                with zipfile.ZipFile(maps[-1]) as previous:
                    for name in previous.namelist():
                        out.writestr(name, previous.read(name))
            for f in files:
                out.write(f, os.path.basename(f))
        bak = os.path.join(root, "data", "bak", z, h)
        os.makedirs(bak, exist_ok=True)
        for f in files:
            shutil.move(f, os.path.join(bak, os.path.basename(f)))
        built.append(target)
    return built


def main():
    p = argparse.ArgumentParser(description="SLAM map builder stand-in")
    p.add_argument("--root", default="/rattletrap/slmmap")
    for path in build(p.parse_args().root):
        print(path, flush=True)


if __name__ == "__main__":
    main()
