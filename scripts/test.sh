#!/usr/bin/env bash
# Installs what is missing (Debian: aapt, android-framework-res, unzip), starts the Parse backend
# (backend/start.sh), then builds the app and runs its tests under Robolectric.
# Extra arguments go to Maven, e.g. -Dtest=StartTest.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v mvn >/dev/null || need+=(maven)
if [ "${#need[@]}" -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get -o DPkg::Lock::Timeout=300 install -y --no-install-recommends "${need[@]}" >/dev/null \
    || { apt-get -o DPkg::Lock::Timeout=300 update -q >/dev/null
         apt-get -o DPkg::Lock::Timeout=300 install -y --no-install-recommends "${need[@]}" >/dev/null; }
fi
bash backend/start.sh
mvn -B -q test "$@"
