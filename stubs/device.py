# Stand-in for an AGV or a charger talking JSON over UDP to Rattletrap's device port (6088):
# REG, then HEARTBEAT (hb_seq) and STATUS (z, x, y, soc, stat, ...) about once a second,
# optionally one ALARM (alarm_info [{alarm_code, grade, args}]) and one MAINTAIN message.
# Prints every reply and command that arrives on its socket. An AGV acts out each command (MOVE, CHARGE,
# GET-TRAY, PUT-TRAY, PAUSE, RESUME, CANCEL, ROTATE, SWITCH-MAP) in its next STATUS: cmd_seq, position and
# theta (task_pos x, y, z, dir of the last task of its task_list), tray (cargo), charge/pause state (agv_stat),
# task_stat 1 = done; it answers SCAN-TRAY-CODE with TRAY-ID-FB (tray_id from --tray), repeated with each
# STATUS until Rattletrap acknowledges it.
# With --mqtt PORT it speaks MQTT 5 over TLS to the broker instead (mosquitto/mosquitto.conf, 8883): each message
# goes to its device/<kind>/req topic; replies and commands come from device/reg|heartbeat/<id>/rsp, device/<id>/cmd.
#
#   python3 stubs/device.py --id 101 --type AGV [--alarm CODE] [--maintain] [--count N]
#   python3 stubs/device.py --id 1001 --type CHG --count 5
#   python3 stubs/device.py --id 141 --type AGV --mqtt 8883
import argparse, io, json, queue, socket, ssl, struct, sys, threading, time

# --type -> (dev_type sent by the device, devType of a v4.5+ device)
TYPES = {"AGV": ("AGV", "APR"), "CHG": ("CHARGING-PILE", "CSE")}
# command -> agv_stat it leaves the AGV in (0 idle, 13 charging, 23 paused); None keeps it
AGV_STAT = {"MOVE": 0, "CHARGE": 13, "GET-TRAY": 0, "PUT-TRAY": 0, "SCAN-TRAY-CODE": None, "PAUSE": 23,
            "RESUME": 0, "CANCEL": 0, "ROTATE": 0, "SWITCH-MAP": None}


def act(state, cmd):
    """Applies an AGV command to the state reported in the next STATUS."""
    t = cmd.get("msg_type")
    state.update(cmd_seq=cmd.get("cmd_seq", state["cmd_seq"]), task_stat=1)
    if AGV_STAT[t] is not None:
        state["agv_stat"] = AGV_STAT[t]
    for task in cmd.get("task_list") or [{"type": t}]:  # the last task's position and direction (dir) stay
        pos = task.get("task_pos") or {}
        state.update({k: pos[k] for k in ("x", "y", "z") if k in pos})
        if "dir" in pos:
            state["theta"] = pos["dir"]
        if task.get("type") in ("GET-TRAY", "PUT-TRAY"):
            state["cargo"] = 1 if task["type"] == "GET-TRAY" else 0


def main():
    p = argparse.ArgumentParser(description="AGV / charger stand-in (UDP JSON)")
    p.add_argument("--id", required=True, help="device name, e.g. 101 or 1001")
    p.add_argument("--type", default="AGV", choices=sorted(TYPES))
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=6088)
    p.add_argument("--version", default="v4.5.0")
    p.add_argument("--z", type=int, default=1)
    p.add_argument("--x", type=int, default=1000)
    p.add_argument("--y", type=int, default=2000)
    p.add_argument("--soc", type=int, default=80)
    p.add_argument("--alarm", metavar="CODE", help="send one ALARM with this alarm_code")
    p.add_argument("--grade", type=int, default=2, help="alarm grade (3 high, 2 mid, 1 low)")
    p.add_argument("--maintain", action="store_true", help="send one MAINTAIN message")
    p.add_argument("--count", type=int, default=0, help="HEARTBEAT/STATUS rounds, 0 = until killed")
    p.add_argument("--interval", type=float, default=1.0)
    p.add_argument("--tray", default="TRAY-0001", help="tray_id answered to SCAN-TRAY-CODE")
    p.add_argument("--mqtt", type=int, metavar="PORT", help="MQTT 5 over TLS to this broker port instead of UDP")
    p.add_argument("--cafile", default="mosquitto/ca.crt")
    p.add_argument("--cert", default="src/main/resources/ssl/client.crt")
    p.add_argument("--key", default="src/main/resources/ssl/client.key")
    p.add_argument("--user", default="rattletrap")
    p.add_argument("--password", default="rattletrap")
    a = p.parse_args()

    dev_type, dev_type45 = TYPES[a.type]
    base = {"id": a.id, "dev_type": dev_type}
    if a.mqtt:
        sock = MqttSocket(a)
    else:
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind(("127.0.0.1", 0))
    target = (a.host, a.port)
    feedback = []
    state = {"z": a.z, "x": a.x, "y": a.y, "theta": 0, "agv_stat": 0, "task_stat": 1, "cmd_seq": 0, "cargo": 0}

    def send(msg):
        sock.sendto(json.dumps(dict(base, **msg)).encode(), target)
        print(">>", msg["msg_type"], flush=True)

    def listen():
        while True:
            data, addr = sock.recvfrom(65535)
            print("<< %s:%d %s" % (addr[0], addr[1], data.decode("utf-8", "replace")), flush=True)
            try:
                cmd = json.loads(data)
            except ValueError:
                continue
            if cmd.get("msg_type") == "TRAY-ID-FB":
                feedback.clear()
            if a.type == "AGV" and cmd.get("msg_type") in AGV_STAT:
                act(state, cmd)
                feedback[:] = [{"msg_type": "TRAY-ID-FB", "cmd_seq": cmd.get("cmd_seq"), "tray_id": a.tray}] \
                    if cmd["msg_type"] == "SCAN-TRAY-CODE" else []

    threading.Thread(target=listen, daemon=True).start()

    send({"msg_type": "REG", "version": a.version, "devType": dev_type45, "host": "127.0.0.1",
          "time_sec": int(time.time())})
    time.sleep(0.5)
    n = 0
    while a.count == 0 or n < a.count:
        n += 1
        send({"msg_type": "HEARTBEAT", "hb_seq": n})
        status = {"msg_type": "STATUS", "z": a.z, "x": a.x, "y": a.y, "soc": a.soc, "stat": 0}
        if a.type == "AGV":
            status.update(state)
        else:
            status.update(mode=0, enable=1, err=0)
        send(status)
        for fb in list(feedback):
            send(fb)
        if n == 1 and a.alarm:
            send({"msg_type": "ALARM", "alarm_info": [{"alarm_code": a.alarm, "grade": a.grade, "args": []}]})
        if n == 1 and a.maintain:
            send({"msg_type": "MAINTAIN", "version": a.version, "mileage": 1234, "run_time": 3600})
        time.sleep(a.interval)
    time.sleep(0.5)


def packet(kind, body):
    n, head = len(body), bytes([kind])
    while True:
        head += bytes([n & 0x7F | (0x80 if n > 0x7F else 0)])
        n >>= 7
        if not n:
            return head + body


def string(text):
    data = text.encode()
    return struct.pack(">H", len(data)) + data


def varint(read):
    n = shift = 0
    while True:
        b = read(1)[0]
        n, shift = n | (b & 0x7F) << shift, shift + 7
        if b < 0x80:
            return n


class MqttSocket:
    """The MQTT mode: just enough MQTT 5 (CONNECT with user and client certificate, SUBSCRIBE, PUBLISH at QoS 0,
    PINGREQ) over TLS, in the shape of the UDP socket: sendto() publishes, recvfrom() returns the next message
    arriving on the device's topics. One thread owns the connection and opens it again when the broker is back."""
    TOPICS = {"REG": "device/reg/req", "HEARTBEAT": "device/heartbeat/req", "STATUS": "device/status/req",
              "ALARM": "device/alarm/req", "MAINTAIN": "device/oam/req"}  # any other (TRAY-ID-FB…): device/cmd/rsp

    def __init__(self, a):
        self.a, self.out, self.inbox = a, queue.Queue(), queue.Queue()
        threading.Thread(target=self.run, daemon=True).start()

    def sendto(self, data, _target):
        topic = self.TOPICS.get(json.loads(data)["msg_type"], "device/cmd/rsp")
        self.out.put(packet(0x30, string(topic) + b"\0" + data))

    def recvfrom(self, _size):
        return self.inbox.get()

    def run(self):
        while True:
            try:
                self.session()
            except (OSError, ValueError) as e:
                print("MQTT: %s, connecting again in 2 s" % e, flush=True)
            time.sleep(2)

    def session(self):
        a = self.a
        context = ssl.create_default_context(cafile=a.cafile)
        context.load_cert_chain(a.cert, a.key)
        with context.wrap_socket(socket.create_connection((a.host, a.mqtt)), server_hostname=a.host) as s:
            def read(n):
                data = b""
                while len(data) < n:
                    chunk = s.recv(n - len(data))
                    if not chunk:
                        raise ValueError("closed by the broker")
                    data += chunk
                return data
            s.sendall(packet(0x10, string("MQTT") + b"\5\xc2\0\x1e\0" + string("device-" + a.id)
                             + string(a.user) + string(a.password)))
            topics = ("device/reg/%s/rsp", "device/heartbeat/%s/rsp", "device/%s/cmd")
            s.sendall(packet(0x82, b"\0\1\0" + b"".join(string(t % a.id) + b"\0" for t in topics)))
            ping = time.time()
            while True:
                while not self.out.empty():
                    s.sendall(self.out.get())
                if time.time() - ping > 15:
                    s.sendall(b"\xc0\0")
                    ping = time.time()
                s.settimeout(0.1)
                try:
                    kind = read(1)[0]
                except socket.timeout:
                    continue
                s.settimeout(5)
                body = io.BytesIO(read(varint(read)))
                if kind == 0x20 and body.getvalue()[1]:
                    raise ValueError("CONNECT refused, reason %d" % body.getvalue()[1])
                if kind >> 4 == 3:
                    topic = body.read(struct.unpack(">H", body.read(2))[0]).decode()
                    body.read(varint(body.read))
                    self.inbox.put((body.read(), (topic, a.mqtt)))


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
