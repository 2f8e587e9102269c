# Stand-in for the app's native engine, which is not in the tree. Run through the launcher
# `sellelia-engine`, which the "engine" setting "binary" points at.
#   web -config FILE [-no-start-runs]: serves the jobs of FILE on SELLELIA_WEB_ADDR (loopback):
#     GET /jobs lists them with id, paused, ready and running; POST /jobs/ID/start starts one,
#     which appends "ID" and the names of the variables the engine got to $HOME/logs/runs.log.
#   serve-data -addr HOST:PORT ... -exit-on-eof: accepts connections on the address and exits
#     when its standard input ends.
import json, os, socket, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def web(args):
    config = args[args.index("-config") + 1]
    with open(config) as f:
        jobs = [j for j in json.load(f).get("jobs", []) if j.get("id")]
    log = os.path.join(os.environ["HOME"], "logs", "runs.log")

    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, body):
            data = json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            if self.path != "/jobs":
                return self.reply(404, {})
            self.reply(200, {"jobs": [{"id": j["id"], "paused": bool(j.get("disabled")),
                                       "ready": j.get("ready", True), "running": j.get("running", False)}
                                      for j in jobs]})

        def do_POST(self):
            self.rfile.read(int(self.headers.get("Content-Length", 0)))
            parts = self.path.split("/")
            if len(parts) != 4 or parts[1] != "jobs" or parts[3] != "start" or parts[2] not in [j["id"] for j in jobs]:
                return self.reply(404, {})
            with open(log, "a") as f:
                f.write(parts[2] + " " + ",".join(sorted(os.environ)) + "\n")
            self.reply(200, {})

    host, port = os.environ["SELLELIA_WEB_ADDR"].rsplit(":", 1)
    ThreadingHTTPServer((host, int(port)), Handler).serve_forever()


def serve_data(args):
    host, port = args[args.index("-addr") + 1].rsplit(":", 1)
    server = socket.create_server((host, int(port)))

    def accept():
        while True:
            server.accept()[0].close()
    threading.Thread(target=accept, daemon=True).start()
    sys.stdin.read()


if __name__ == "__main__":
    {"web": web, "serve-data": serve_data}[sys.argv[1]](sys.argv[2:])
