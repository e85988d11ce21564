# Stand-in for a field device (conveyor, light, ...) that Rattletrap sends activities to, in one of two forms:
#   http  an HTTP device: serves --port; each POST (JSON body) or GET sets the fields it names in the device's
#         state (a GET's query string), and the reply is the whole state as JSON, which Rattletrap checks
#         against the activity's response. GET /stub/received lists the requests that came in.
#   tcp   a JSON-over-TCP device: connects to Rattletrap's per-device server (--port = the device's
#         portResource), sends its state as a JSON frame every --interval s, and sets the fields of each JSON
#         command it receives, so its next frame reports them.
# Prints every request or command it receives ("<< ...").
#
#   python3 stubs/field_device.py http --id HTTP01 --port 16101 [--state '{"light":"off"}']
#   python3 stubs/field_device.py tcp --id TCP01 --port 16102 [--state '{"belt":"stop"}']
import argparse, json, socket, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def serve_http(a, state):
    received = []

    class Handler(BaseHTTPRequestHandler):
        def reply(self, obj):
            body = json.dumps(obj).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def act(self, method, fields):
            print("<< %s %s %s" % (method, self.path, json.dumps(fields)), flush=True)
            received.append({"method": method, "path": self.path, "body": fields})
            state.update(fields)
            self.reply(state)

        def do_GET(self):
            url = urllib.parse.urlsplit(self.path)
            if url.path == "/stub/received":
                return self.reply(received)
            self.act("GET", dict(urllib.parse.parse_qsl(url.query)))

        def do_POST(self):
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                fields = json.loads(raw) if raw else {}
            except ValueError:
                fields = {}
            self.act("POST", fields if isinstance(fields, dict) else {})

        def log_message(self, fmt, *args):
            pass

    print("[%s] http://127.0.0.1:%d" % (a.id, a.port), flush=True)
    ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()


def run_tcp(a, state):
    while True:
        try:
            sock = socket.create_connection(("127.0.0.1", a.port))
        except OSError:
            time.sleep(1)
            continue
        print("[%s] connected to 127.0.0.1:%d" % (a.id, a.port), flush=True)

        def listen():
            while True:
                data = sock.recv(65535)
                if not data:
                    return
                print("<< " + data.decode("utf-8", "replace"), flush=True)
                try:
                    cmd = json.loads(data)
                except ValueError:
                    continue
                if isinstance(cmd, dict):
                    state.update({k: v for k, v in cmd.items() if k != "id"})

        reader = threading.Thread(target=listen, daemon=True)
        reader.start()
        try:
            while reader.is_alive():
                sock.sendall(json.dumps(state).encode())
                time.sleep(a.interval)
        except OSError:
            pass
        sock.close()


def main():
    p = argparse.ArgumentParser(description="HTTP / JSON-over-TCP field device stand-in")
    p.add_argument("mode", choices=["http", "tcp"])
    p.add_argument("--id", required=True, help="device name, e.g. HTTP01 or TCP01")
    p.add_argument("--port", type=int, required=True, help="http: port to serve; tcp: Rattletrap's portResource")
    p.add_argument("--state", default="{}", help="initial state, a JSON object")
    p.add_argument("--interval", type=float, default=0.5)
    a = p.parse_args()
    state = dict(json.loads(a.state), id=a.id)
    (serve_http if a.mode == "http" else run_tcp)(a, state)


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
