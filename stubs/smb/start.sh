#!/usr/bin/env bash
# Starts Debian's Samba with smb.conf beside this file: the share smb://127.0.0.1:4445/music/
# holding a few small WAV files in subfolders (Rock/, Jazz/), for the user "feige" with password
# "feige123". Needs the samba package; run as root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${SMB_DIR:-/tmp/feige-smb}
if [ -f "$dir/run/smbd.pid" ] && kill -0 "$(cat "$dir/run/smbd.pid")" 2>/dev/null; then exit 0; fi
mkdir -p "$dir"/{run,lock,state,cache,private,ncalrpc,music/Rock,music/Jazz}
sed "s|@DIR@|$dir|g" "$here/smb.conf" > "$dir/smb.conf"
python3 - "$dir/music" <<'PY'
import math, struct, sys
def wav(path, seconds, freq, rate=8000):
    n = int(seconds * rate)
    data = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate * 2, 2, 16)
    with open(path, "wb") as f:
        f.write(b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<I", 16) + fmt
                + b"data" + struct.pack("<I", len(data)) + data)
root = sys.argv[1]
wav(root + "/Rock/Thunder.wav", 20, 220)
wav(root + "/Rock/Stone.wav", 20, 250)
wav(root + "/Jazz/Blue.wav", 20, 300)
PY
chmod -R a+rX "$dir/music"
id feige >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin feige
printf 'feige123\nfeige123\n' | smbpasswd -c "$dir/smb.conf" -s -a feige >/dev/null
smbd -D -s "$dir/smb.conf"
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/4445) 2>/dev/null && exit 0
  sleep 0.2
done
echo "smbd did not start; see $dir/log.smbd" >&2
exit 1
