#!/bin/sh
# The app's XMPP server is Debian's prosody (not a stand-in): this configures it for
# im.example on this machine, registers the demo accounts (demo24, the app user; verifier, who
# sends remote-verification requests) and starts it on port 5222.
set -e
D=/tmp/prosody-verify
mkdir -p $D/data $D/certs
cat > $D/prosody.cfg.lua <<CFG
pidfile = "$D/prosody.pid"
data_path = "$D/data"
log = { info = "$D/prosody.log" }
daemonize = true
interfaces = { "127.0.0.1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_enabled = { "roster", "saslauth", "disco", "ping", "legacyauth" }
VirtualHost "im.example"
CFG
chown -R prosody $D
P="prosodyctl --config $D/prosody.cfg.lua"
$P status >/dev/null 2>&1 || $P start
$P register demo24 im.example 000000
$P register verifier im.example verifier
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
echo "prosody did not start" >&2; exit 1
