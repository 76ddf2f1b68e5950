#!/usr/bin/env python3
"""Stand-in for the kiosk's local server and the bill dispenser it drives; also answers the central
server's GET /ping. Keeps its state in memory and prints each request on one line."""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8000)
parser.add_argument("--cassettes", type=int, default=8)
parser.add_argument("--no-dispenser", action="store_true")
parser.add_argument("--reject", type=int, default=0)
parser.add_argument("--jam", action="store_true")
args = parser.parse_args()

cassettes = [{"denomination": 0, "quantity": 0} for _ in range(args.cassettes)]


def set_inventory(body):
    # Row i: [denomination, change, quantity] for cassette i + 1; change -9999 sets the quantity.
    for cassette, (denomination, change, quantity) in zip(cassettes, body["rows"]):
        cassette["denomination"] = denomination
        cassette["quantity"] = quantity if change == -9999 else cassette["quantity"] + change
    return {}


def dispense(body):
    # One result a cassette; the payout page reduces the inventory itself.
    if args.jam:
        return {"results": [{"status": "ERROR", "dispensed": 0, "rejected": 0} for _ in body["bills"]]}
    return {"results": [{"status": "OK", "dispensed": n - min(args.reject, n), "rejected": min(args.reject, n)}
                        for n in body["bills"]]}


ENDPOINTS = {
    "dispenser": lambda body: None if args.no_dispenser else {"type": "stand-in"},
    "getInventory": lambda body: {"cassettes": cassettes},
    "setInventory": set_inventory,
    "dispense": dispense,
    "logEvent": lambda body: {},
    "registerPartialRedemption": lambda body: {},
    "finishCode": lambda body: {"code": body["code"], "status": "FINISHED"},
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        print("GET", self.path, flush=True)
        self.answer(200 if self.path == "/ping" else 404, {})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        endpoint = self.path.strip("/")
        print("POST", endpoint, json.dumps(body), flush=True)
        result = ENDPOINTS[endpoint](body) if endpoint in ENDPOINTS else {}
        if result is None:
            self.answer(503, {"error": "no dispenser"})
        else:
            self.answer(200 if endpoint in ENDPOINTS else 404, result)

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *arguments):
        pass  # each request is printed once, above


server = ThreadingHTTPServer(("localhost", args.port), Handler)
print(f"kiosk stand-in server on localhost:{args.port}", flush=True)
server.serve_forever()
