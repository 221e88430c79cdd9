"""Stand-in for the data lake server: on 127.0.0.1:PORT (default 1247), GET /transaction_latam/FROM/TO
answers the transactions.json entries dated FROM to TO, both included."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "transactions.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if len(parts) != 3 or parts[0] != "transaction_latam":
            self.send_error(404)
            return
        with open(DATA) as f:
            body = json.dumps([t for t in json.load(f) if parts[1] <= t["date"] <= parts[2]]).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 1247), Handler).serve_forever()
