# Stand-in for the PLCs that Rattletrap polls and commands as a client, each holding 16-bit registers that
# reads return and writes change:
#   modbus   a Modbus TCP server (read holding registers 0x03, write single register 0x06)
#   fins     an Omron FINS/TCP server (node-address handshake, memory-area read 0x0101 and write 0x0102)
#   ctrlbox  the Tusk control box for a Modbus RTU device: it registers and beats over UDP to the device's
#            UDP port on Rattletrap (or to 6088, for the debug forwardSend/forwardRecv), turns each FORWARD-SEND
#            {target_id,seq,send_len,data} into an RTU frame for its slave (same functions as modbus) and returns
#            the slave's answer as FORWARD-RECV {source_id,seq,recv_len,data} (data in base64)
# Initial values: --set ADDRESS=VALUE ... (for fins: words of the DM area). Prints every read and write.
#
#   python3 stubs/plc.py modbus --port 16200 --set 100=5 101=6
#   python3 stubs/plc.py fins --port 16202 --set 200=7
#   python3 stubs/plc.py ctrlbox --id 1610 --port 16203 --set 300=8
#   python3 stubs/plc.py ctrlbox --id 1620 --port 6088 --set 300=8
import argparse, base64, json, socket, socketserver, struct, sys, threading, time

DM = 0x82


def log(*args):
    print(*args, flush=True)


class Memory:
    """Words by (area, address), 0 until written."""

    def __init__(self):
        self.words, self.lock = {}, threading.Lock()

    def read(self, area, address, count):
        with self.lock:
            values = [self.words.get((area, address + i), 0) for i in range(count)]
        log("read", hex(area), address, values)
        return values

    def write(self, area, address, values):
        with self.lock:
            for i, value in enumerate(values):
                self.words[(area, address + i)] = value & 0xFFFF
        log("write", hex(area), address, values)


def modbus_pdu(memory, pdu):
    """Answers one Modbus PDU (function code + data)."""
    function = pdu[0]
    if function == 0x03 and len(pdu) >= 5:
        address, count = struct.unpack(">HH", pdu[1:5])
        values = memory.read(DM, address, count)
        return bytes([function, 2 * count]) + struct.pack(">%dH" % count, *values)
    if function == 0x06 and len(pdu) >= 5:
        address, value = struct.unpack(">HH", pdu[1:5])
        memory.write(DM, address, [value])
        return pdu[:5]
    return bytes([function | 0x80, 0x01])  # illegal function


def read_exactly(stream, n):
    data = stream.read(n)
    return data if data is not None and len(data) == n else None


def serve_modbus(memory, port):
    class Handler(socketserver.StreamRequestHandler):
        def handle(self):
            while True:
                header = read_exactly(self.rfile, 7)  # transaction, protocol, length, unit
                if header is None:
                    return
                tid, pid, length, unit = struct.unpack(">HHHB", header)
                pdu = read_exactly(self.rfile, length - 1)
                if pdu is None:
                    return
                answer = modbus_pdu(memory, pdu)
                self.wfile.write(struct.pack(">HHHB", tid, pid, len(answer) + 1, unit) + answer)

    serve_tcp(port, Handler)


def serve_fins(memory, port, node):
    class Handler(socketserver.StreamRequestHandler):
        def handle(self):
            while True:
                header = read_exactly(self.rfile, 16)  # "FINS", length, command, error code
                if header is None or header[:4] != b"FINS":
                    return
                length, command = struct.unpack(">II", header[4:12])
                body = read_exactly(self.rfile, length - 8)
                if body is None:
                    return
                if command == 0:  # node-address request -> client node, server node
                    self.send(1, body[:4] + struct.pack(">I", node))
                elif command == 2:
                    self.send(2, self.fins(body))
                else:
                    self.send(command, b"", error=3)  # command not supported

        def send(self, command, body, error=0):
            self.wfile.write(b"FINS" + struct.pack(">III", len(body) + 8, command, error) + body)

        @staticmethod
        def fins(frame):
            # ICF RSV GCT DNA DA1 DA2 SNA SA1 SA2 SID | MRC SRC | area, address(2), bit, count(2)[, data]
            reply = bytes([0xC0, 0x00, 0x02]) + frame[6:9] + frame[3:6] + frame[9:10] + frame[10:12]
            code = frame[10:12]
            area, address, _, count = struct.unpack(">BHBH", frame[12:18])
            if code == b"\x01\x01":
                return reply + b"\x00\x00" + struct.pack(">%dH" % count, *memory.read(area, address, count))
            if code == b"\x01\x02":
                memory.write(area, address, list(struct.unpack(">%dH" % count, frame[18:18 + 2 * count])))
                return reply + b"\x00\x00"
            return reply + b"\x04\x01"  # undefined command

    serve_tcp(port, Handler)


def serve_tcp(port, handler):
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    with socketserver.ThreadingTCPServer(("127.0.0.1", port), handler) as server:
        log("listening on", port)
        server.serve_forever()


def crc16(data):
    crc = 0xFFFF
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return struct.pack("<H", crc)


def ctrlbox(memory, box_id, host, port, interval):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    target = (host, port)

    def send(message):
        sock.sendto(json.dumps(message).encode(), target)

    registered = threading.Event()

    def beat():  # REG until answered, then HEARTBEAT
        seq = 0
        while True:
            if registered.is_set():
                seq += 1
                send({"msg_type": "HEARTBEAT", "id": box_id, "dev_type": "ELEVATOR-FORWARD", "hb_seq": seq})
            else:
                send({"msg_type": "REG", "id": box_id, "dev_type": "ELEVATOR-FORWARD", "version": "v4.5.0"})
            time.sleep(interval)

    threading.Thread(target=beat, daemon=True).start()
    log("control box", box_id, "->", target)
    while True:
        message = json.loads(sock.recv(65535))
        if message.get("msg_type") == "REG":
            registered.set()
        if message.get("msg_type") != "FORWARD-SEND":
            continue
        frame = base64.b64decode(message["data"])
        if len(frame) < 4 or crc16(frame[:-2]) != frame[-2:]:
            log("bad RTU frame", frame.hex())
            continue
        answer = frame[:1] + modbus_pdu(memory, frame[1:-2])
        answer += crc16(answer)
        send({"msg_type": "FORWARD-RECV", "source_id": int(box_id), "seq": message.get("seq"),
              "recv_len": len(answer), "data": base64.b64encode(answer).decode()})


def main():
    p = argparse.ArgumentParser(description="PLC stand-ins: Modbus TCP, Omron FINS/TCP, Tusk control box (Modbus RTU)")
    p.add_argument("kind", choices=["modbus", "fins", "ctrlbox"])
    p.add_argument("--port", type=int, required=True, help="listening port, or (ctrlbox) Rattletrap's UDP port")
    p.add_argument("--host", default="127.0.0.1", help="ctrlbox: Rattletrap's address")
    p.add_argument("--id", default="1610", help="ctrlbox: the control box's id (the device's deviceId)")
    p.add_argument("--node", type=int, default=1, help="fins: the server's node address")
    p.add_argument("--interval", type=float, default=1.0, help="ctrlbox: heartbeat interval (s)")
    p.add_argument("--set", nargs="*", default=[], metavar="ADDRESS=VALUE")
    a = p.parse_args()
    memory = Memory()
    for item in a.set:
        address, value = item.split("=")
        memory.write(DM, int(address), [int(value)])
    if a.kind == "modbus":
        serve_modbus(memory, a.port)
    elif a.kind == "fins":
        serve_fins(memory, a.port, a.node)
    else:
        ctrlbox(memory, a.id, a.host, a.port, a.interval)


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
