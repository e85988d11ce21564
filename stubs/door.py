# Stand-in for a door controller that talks JSON over TCP to its per-device server in Rattletrap
# (DOOR01: protocolRole client, msgFormat JSON, port 16001 in lothar.json): connects, reports
# {"id", "door"} ("0" closed, "1" open) every interval, opens or closes on {"cmd":"open"|"close"}
# and reports at once. Prints every command it receives.
#
#   python3 stubs/door.py [--id DOOR01] [--port 16001] [--interval 1]
import argparse, json, socket, threading, time


def main():
    p = argparse.ArgumentParser(description="door stand-in (JSON over TCP)")
    p.add_argument("--id", default="DOOR01")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=16001)
    p.add_argument("--interval", type=float, default=1.0)
    a = p.parse_args()
    state = {"door": "0"}
    lock = threading.Lock()
    while True:
        try:
            sock = socket.create_connection((a.host, a.port))
            break
        except OSError:
            time.sleep(1)

    def report():
        with lock:
            sock.sendall(json.dumps({"id": a.id, "door": state["door"]}).encode())

    def listen():
        while True:
            data = sock.recv(65535)
            if not data:
                return
            print("<<", data.decode("utf-8", "replace"), flush=True)
            try:
                cmd = json.loads(data).get("cmd")
            except ValueError:
                continue
            if cmd in ("open", "close"):
                state["door"] = "1" if cmd == "open" else "0"
                report()

    threading.Thread(target=listen, daemon=True).start()
    while True:
        report()
        time.sleep(a.interval)


if __name__ == "__main__":
    main()
