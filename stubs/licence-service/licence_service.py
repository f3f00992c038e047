#!/usr/bin/env python3
# Stand-in for the maker's licence service, which cannot be had here.
# LicenseManager.validateAndActivate POSTs {"key": ..., "machineId": ...} to the URL
# in the `license_service_url` setting (default http://127.0.0.1:8766/activate).
# This stand-in holds no issued keys, so it refuses every request: no key activates.
# Run: python3 stubs/licence-service/licence_service.py   (listens on 127.0.0.1:8766)
import json
from http.server import BaseHTTPRequestHandler, HTTPServer

class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/activate":
            return self.reply(404, {"ok": False, "error": "not found"})
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            str(req["key"]); machine = str(req["machineId"])
        except (ValueError, KeyError, TypeError):
            return self.reply(400, {"ok": False, "error": "bad request"})
        # No key has been issued by this stand-in, whatever the key and machine.
        return self.reply(403, {"ok": False, "error": "unknown key for machine %s" % machine})

    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", 8766), Handler).serve_forever()
