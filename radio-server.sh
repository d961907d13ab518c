#!/bin/bash
# The stations' radio server: Debian's icecast2 on 127.0.0.1:8000, fed by one ezstream per mount
# named in src/main/res/values/arrays.xml, each looping a short tagged MP3 made with sox and lame,
# so that http://localhost:8000/<mount>.m3u answers and the stream's ICY StreamTitle is
# "Artist - Title". Needs: apt-get install icecast2 ezstream sox lame. Runs until stopped.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
dir=$(mktemp -d /tmp/radio-server.XXXXXX)
mkdir -p "$dir/log"
chmod -R a+rwx "$dir"
password=source-$RANDOM
mounts=$(grep -o 'localhost:8000/[^.<]*\.m3u' "$base/src/main/res/values/arrays.xml" | sed 's|localhost:8000/||; s|\.m3u$||')

owner=""
if [ "$(id -u)" = 0 ]; then
    # icecast2 refuses to run as root
    owner="<changeowner><user>nobody</user><group>nogroup</group></changeowner>"
fi
cat > "$dir/icecast.xml" <<XML
<icecast>
    <location>localhost</location>
    <admin>admin@localhost</admin>
    <limits><clients>100</clients><sources>20</sources></limits>
    <authentication>
        <source-password>$password</source-password>
        <admin-user>admin</admin-user>
        <admin-password>$password</admin-password>
    </authentication>
    <hostname>localhost</hostname>
    <listen-socket><port>8000</port><bind-address>127.0.0.1</bind-address></listen-socket>
    <fileserve>1</fileserve>
    <paths>
        <basedir>/usr/share/icecast2</basedir>
        <logdir>$dir/log</logdir>
        <webroot>/usr/share/icecast2/web</webroot>
        <adminroot>/usr/share/icecast2/admin</adminroot>
    </paths>
    <logging><accesslog>access.log</accesslog><errorlog>error.log</errorlog><loglevel>2</loglevel></logging>
    <security><chroot>0</chroot>$owner</security>
</icecast>
XML

pids=()
trap 'kill "${pids[@]}" 2>/dev/null; rm -rf "$dir"' EXIT
icecast2 -c "$dir/icecast.xml" &
pids+=($!)
until curl -s -o /dev/null http://127.0.0.1:8000/; do sleep 0.2; done

n=0
for mount in $mounts; do
    n=$((n + 1))
    sox -q -n -r 44100 -c 2 "$dir/$mount.wav" synth 20 sine $((220 * n)) vol 0.3
    lame --quiet -b 128 --ta "Artist $n" --tt "Song $n" "$dir/$mount.wav" "$dir/$mount.mp3"
    cat > "$dir/$mount.xml" <<XML
<ezstream>
    <servers><server><hostname>127.0.0.1</hostname><port>8000</port><password>$password</password></server></servers>
    <streams><stream><mountpoint>/$mount</mountpoint><format>MP3</format></stream></streams>
    <intakes><intake><type>file</type><filename>$dir/$mount.mp3</filename></intake></intakes>
    <metadata><format_str>@a@ - @t@</format_str></metadata>
</ezstream>
XML
    chmod 600 "$dir/$mount.xml"
    ezstream -c "$dir/$mount.xml" > "$dir/log/$mount.log" 2>&1 &
    pids+=($!)
done
for mount in $mounts; do
    until curl -sf -o /dev/null "http://127.0.0.1:8000/$mount.m3u"; do sleep 0.2; done
    echo "http://localhost:8000/$mount.m3u"
done
echo "radio server up; stop it with Ctrl-C or kill $$"
wait
