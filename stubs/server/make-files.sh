#!/bin/sh
# Stand-in for the app's backend, for tests and the local start: remakes its binary files.
# keystore.jks (the server key, SAN = every host in ./hosts), truststore.jks (its certificate)
# and the beat audio in beats/ (tiny 8 kHz 8-bit mono WAVs). Needs keytool and python3.
set -e
cd "$(dirname "$0")"
SAN=$(sed 's/^127.0.0.1 //; s/ /,dns:/g; s/^/dns:/' hosts),ip:127.0.0.1
rm -f keystore.jks truststore.jks stub.crt
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -storetype JKS \
  -dname "CN=api.sample-service.example, O=Stand-in backend" -ext "SAN=$SAN" \
  -keystore keystore.jks -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore keystore.jks -storepass changeit -file stub.crt
keytool -importcert -noprompt -alias stub -file stub.crt -storetype JKS -keystore truststore.jks -storepass changeit
rm -f stub.crt
python3 - <<'PY'
import math, struct
def beat(name, bpm, root):
    rate, n = 8000, 16000                      # 2 s
    step = int(rate * 60 / bpm / 2)            # eighth notes
    data = bytearray()
    for i in range(n):
        t, k = i % step, i // step
        kick = 60 * math.exp(-t / 300) * math.sin(2 * math.pi * 55 * t / rate) if k % 2 == 0 else 0
        hat = 12 * math.exp(-t / 60) * ((i * 7919) % 13 - 6) / 6 if k % 2 == 1 else 0
        bass = 25 * math.sin(2 * math.pi * root * (1.5 if k % 8 >= 4 else 1) * i / rate)
        data.append(max(0, min(255, int(128 + kick + hat + bass))))
    hdr = b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
    open('beats/' + name, 'wb').write(hdr + b'data' + struct.pack('<I', n) + bytes(data))
beat('night-drive.wav', 90, 110)
beat('block-party.wav', 100, 98)
beat('sunny-side.wav', 120, 131)
beat('island-step.wav', 75, 87)
PY
