# Stand-in for the platform's task service "Lothar" (HTTPS), as Rattletrap calls it during
# init (GET ~/paladinInfo, mapArea, deviceConfig, deviceChainConfig, liteFlowActivity,
# rattletrapInfo) and at run time (POST ~/syncRsp, ~/register, ~/callbackDeviceActivity,
# /paladin/callback). Data comes from lothar.json beside this file; POSTs are kept in memory
# and shown on GET /stub/received.
# Also stands in for each map service "Paladin" of paladinInfo (HTTPS on its port): GET
# /paladin/debug/debugDeviceActivity|debugDeviceTask/{type}/{name} answer the device's entry of
# paladin:device:activity | merlin:task in that Paladin's Redis db; POST
# /paladin/syncMerlinAreaStatus/{areaCode}/{debug} records {sts, cmd_seq} in its paladin:area:status.
#
#   python3 stubs/lothar.py [--port P] [--data FILE]            run the HTTPS server until killed
#   python3 stubs/lothar.py sync [RATTLETRAP_URL] [--token T]   POST ServiceSyncDto to <url>/rattletrap/sync
# sync also writes Lothar's own keys of the shared Redis (redisInfo of the sync): the "redis" hashes of
# lothar.json (topological maps lothar:tk_map[_z]:<paladin id>, tray templates lothar:tray_config), each
# field version -> JSON, the form Rattletrap's fastjson serializer reads.
import argparse, copy, json, os, socket, ssl, sys, threading, time, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
GETS = ("paladinInfo", "mapArea", "deviceConfig", "deviceChainConfig", "liteFlowActivity", "rattletrapInfo")
POSTS = ("/rattletrap/syncRsp", "/rattletrap/register", "/rattletrap/callbackDeviceActivity", "/paladin/callback")
PALADIN_DEBUG = {"debugDeviceActivity": "paladin:device:activity", "debugDeviceTask": "merlin:task"}
PALADIN_REDIS = ("127.0.0.1", 6379)  # application.yml paladin.redis; the db is paladinInfo[].redisDb


def redis(address, db, *cmd):
    """One Redis command (RESP) on database db; returns a bulk or simple reply as str, or None."""
    with socket.create_connection(address, 5) as s:
        f = s.makefile("rb")
        for args in (("SELECT", str(db)), cmd):
            s.sendall(b"*%d\r\n" % len(args) + b"".join(b"$%d\r\n%s\r\n" % (len(a), a) for a in (str(x).encode() for x in args)))
            line = f.readline()
            if line.startswith(b"-"):
                raise RuntimeError(line.decode().strip())
        if line.startswith(b"$"):
            n = int(line[1:])
            return None if n < 0 else f.read(n + 2)[:-2].decode()
        return line[1:].strip().decode()


def envelope(data=None, code=200, msg="success"):
    return {"code": code, "msg": msg, "data": data}


def make_handler(data):
    received, lock = [], threading.Lock()
    known = {d["deviceName"] for d in data.get("devices", []) + data.get("deviceConfig", [])}

    class Handler(BaseHTTPRequestHandler):
        def reply(self, obj, status=200):
            body = json.dumps(obj).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            path = self.path.split("?")[0].rstrip("/")
            if path == "/stub/received":
                with lock:
                    return self.reply(received)
            if self.server.paladin:
                return self.paladin(path, None)
            name = path[len("/rattletrap/"):] if path.startswith("/rattletrap/") else None
            if name in GETS:
                return self.reply(envelope(data[name]))
            self.reply(envelope(None, 500, "unknown path " + path), 404)

        def do_POST(self):
            path = self.path.split("?")[0]
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
            try:
                body = json.loads(raw) if raw else None
            except ValueError:
                body = raw
            with lock:
                received.append({"path": path, "time": time.time(), "body": body,
                                 "X-TOKEN": self.headers.get("X-TOKEN"),
                                 "TUSK-SERVICE-ID": self.headers.get("TUSK-SERVICE-ID")})
            if self.server.paladin:
                return self.paladin(path, body)
            if path not in POSTS:
                return self.reply(envelope(None, 500, "unknown path " + path), 404)
            if path == "/rattletrap/register":
                b = body if isinstance(body, dict) else {}
                name = b.get("deviceName") or b.get("id")
                if name not in known:
                    return self.reply(envelope(None, 500, "device %s is not registered in lothar" % name))
            self.reply(envelope())

        def paladin(self, path, body):
            db = self.server.paladin["redisDb"]
            parts = path.strip("/").split("/")
            if len(parts) == 5 and parts[1] == "debug" and parts[2] in PALADIN_DEBUG:
                value = redis(PALADIN_REDIS, db, "HGET", PALADIN_DEBUG[parts[2]], parts[4])
                return self.reply(envelope(json.loads(value) if value else None))
            if len(parts) == 4 and parts[1] == "syncMerlinAreaStatus" and isinstance(body, dict):
                old = redis(PALADIN_REDIS, db, "HGET", "paladin:area:status", parts[2])
                redis(PALADIN_REDIS, db, "HSET", "paladin:area:status", parts[2], json.dumps(dict(json.loads(old) if old else {}, **body)))
                return self.reply(envelope())
            self.reply(envelope(None, 500, "unknown path " + path), 404)

        def log_message(self, fmt, *args):
            sys.stderr.write("[lothar] %s %s\n" % (self.address_string(), fmt % args))

    return Handler


def serve(args, data):
    port = args.port or data.get("port", 7095)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(ROOT, data["certfile"]), os.path.join(ROOT, data["keyfile"]))
    handler = make_handler(data)
    for paladin in data.get("paladinInfo", []):
        threading.Thread(target=listen, args=(ctx, paladin["port"], handler, paladin), daemon=True).start()
    listen(ctx, port, handler, None)


def listen(ctx, port, handler, paladin):
    httpd = ThreadingHTTPServer(("127.0.0.1", port), handler)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True)
    httpd.paladin = paladin
    print("[%s] https://127.0.0.1:%d" % (paladin["name"] if paladin else "lothar", port), flush=True)
    httpd.serve_forever()


def sync(args, data):
    dto = copy.deepcopy(data["sync"])
    dto["lotharInfo"]["host"] = "127.0.0.1:%d" % (args.port or data.get("port", 7095))
    if args.token is not None:
        dto["serviceInfo"]["token"] = args.token
    url = args.url.rstrip("/") + "/rattletrap/sync"
    req = urllib.request.Request(url, json.dumps(dto).encode(), {"Content-Type": "application/json"})
    with urllib.request.urlopen(req, timeout=30) as rsp:
        print(rsp.read().decode())
    write_redis(dto["lotharInfo"]["redisInfo"], data.get("redis", {}))


def write_redis(info, hashes):
    """HSET key version JSON for each hash."""
    for k, h in hashes.items():
        for f, v in h.items():
            redis((info["host"], info["port"]), info.get("db", 0), "HSET", k, f, json.dumps(v))


def main():
    p = argparse.ArgumentParser(description="Lothar stand-in")
    p.add_argument("cmd", nargs="?", choices=["serve", "sync"], default="serve")
    p.add_argument("url", nargs="?", default="http://127.0.0.1:8080", help="Rattletrap base URL (sync)")
    p.add_argument("--port", type=int, help="HTTPS port (default: 'port' in the data file)")
    p.add_argument("--data", default=os.path.join(HERE, "lothar.json"))
    p.add_argument("--token", help="sync: override serviceInfo.token (e.g. '' to test the refusal)")
    args = p.parse_args()
    with open(args.data) as f:
        data = json.load(f)
    (sync if args.cmd == "sync" else serve)(args, data)


if __name__ == "__main__":
    main()
