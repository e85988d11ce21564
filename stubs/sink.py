# Stand-in for the HTTP target of a message-forwarding rule (lothar.json rattletrapInfo "rules",
# forwardMsgRule url http://127.0.0.1:16301/sink): answers every GET and POST with 200 and prints
# one line per call: METHOD PATH BODY.
#
#   python3 stubs/sink.py [--port 16301]
import argparse, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def handle_call(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        print(self.command, self.path, body, flush=True)
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()

    do_GET = do_POST = handle_call

    def log_message(self, fmt, *args):
        sys.stderr.write("[sink] %s\n" % (fmt % args))


if __name__ == "__main__":
    p = argparse.ArgumentParser(description="HTTP sink stand-in")
    p.add_argument("--port", type=int, default=16301)
    ThreadingHTTPServer(("127.0.0.1", p.parse_args().port), Handler).serve_forever()
