# Stand-in for the front end "Hyjal": a WebSocket client of Rattletrap's WSS server (6652, path /deviceInfo,
# certificate checks off). It sends each request given as a text frame, e.g. device_status_map_<mapId> (subscribes:
# pushed again and again), device_status_type_<devType>, device_status_map_id_<mapId>_<devType>_<devName> or
# {"<devType>":["name",...]} (answered once), and prints every text frame that comes back, one per line.
#
#   python3 stubs/hyjal.py device_status_map_1 [--count N]     print N frames (0 = until killed)
import argparse, base64, json, os, socket, ssl, struct, sys


def connect(host, port, path):
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_CLIENT)
    ctx.check_hostname = False
    ctx.verify_mode = ssl.CERT_NONE
    sock = ctx.wrap_socket(socket.create_connection((host, port), timeout=30), server_hostname=host)
    key = base64.b64encode(os.urandom(16)).decode()
    sock.sendall(("GET %s HTTP/1.1\r\nHost: %s:%d\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                  "Sec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n" % (path, host, port, key)).encode())
    head = b""
    while b"\r\n\r\n" not in head:
        chunk = sock.recv(1)
        if not chunk:
            raise ConnectionError("closed during the handshake")
        head += chunk
    if b" 101 " not in head.split(b"\r\n")[0]:
        raise ConnectionError(head.decode("latin-1"))
    return sock


def send_text(sock, text):
    data, mask = text.encode(), os.urandom(4)
    n = len(data)
    header = bytes([0x81]) + (bytes([0x80 | n]) if n < 126 else
                              bytes([0x80 | 126]) + struct.pack(">H", n) if n < 65536 else
                              bytes([0x80 | 127]) + struct.pack(">Q", n))
    sock.sendall(header + mask + bytes(b ^ mask[i % 4] for i, b in enumerate(data)))


def recv_exact(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            raise ConnectionError("closed")
        buf += chunk
    return buf


def recv_frame(sock):
    """Returns (opcode, payload) of the next whole message (continuation frames joined)."""
    opcode, payload = None, b""
    while True:
        b0, b1 = recv_exact(sock, 2)
        n = b1 & 0x7F
        if n == 126:
            n = struct.unpack(">H", recv_exact(sock, 2))[0]
        elif n == 127:
            n = struct.unpack(">Q", recv_exact(sock, 8))[0]
        mask = recv_exact(sock, 4) if b1 & 0x80 else None
        data = recv_exact(sock, n)
        if mask:
            data = bytes(b ^ mask[i % 4] for i, b in enumerate(data))
        opcode = opcode if (b0 & 0x0F) == 0 else b0 & 0x0F
        payload += data
        if b0 & 0x80:
            return opcode, payload


def main():
    p = argparse.ArgumentParser(description="Hyjal stand-in (WSS client)")
    p.add_argument("requests", nargs="+", help="text frames to send")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=6652)
    p.add_argument("--path", default="/deviceInfo")
    p.add_argument("--count", type=int, default=0, help="frames to print, 0 = until killed")
    a = p.parse_args()
    sock = connect(a.host, a.port, a.path)
    sock.settimeout(None)
    for r in a.requests:
        send_text(sock, r)
    n = 0
    while a.count == 0 or n < a.count:
        opcode, payload = recv_frame(sock)
        if opcode == 8:
            break
        if opcode == 1:
            n += 1
            print(json.dumps(json.loads(payload), ensure_ascii=False), flush=True)


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
