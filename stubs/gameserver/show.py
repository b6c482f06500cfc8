"""The show's host (stands in for the game server operator's console): plays one show from a question file on the
running stand-in game server (server.py), through its admin endpoints (routes_show.py), at the pace a real show
keeps for the phones: the question shows `delay` s after it is sent, for 10 s; the statistics the same.

    python3 stubs/gameserver/show.py [questions.json]     (default: show-sample.json next to this file)

Start it while the players' dashboards are open (their WebSocket is what the show goes out on); it prints each step
and what the server computed from the players' answers. GAMESERVER_BIND picks the server, as for start.sh.
"""
import json
import os
import ssl
import sys
import time
import urllib.parse
import urllib.request

HERE = os.path.dirname(os.path.abspath(__file__))
BIND = os.environ.get("GAMESERVER_BIND", "127.0.0.1")
LOBBY = 15  # seconds for the phones to open the quiz and start the video
MARGIN = 2


def call(path, **form):
    with open("/tmp/dategame-gameserver-%s.run" % BIND) as f:
        context = ssl.create_default_context(cafile=os.path.join(f.read().strip(), "cert.pem"))
    context.check_hostname = False  # the certificate names the app's hosts; here we dial the address
    request = urllib.request.Request("https://%s/api/v5/admin/%s" % (BIND, path),
                                     data=urllib.parse.urlencode(form).encode(), headers={"Host": "app.example"})
    with urllib.request.urlopen(request, context=context, timeout=10) as response:
        body = json.load(response)
    if not body["success"]:
        sys.exit("%s: %s" % (path, body["reason"]))
    print("%-12s %s" % (body["reason"] or path, json.dumps(body["data"], ensure_ascii=False)), flush=True)
    return body


def main():
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "show-sample.json")
    with open(path, encoding="utf-8") as f:
        text = f.read()
    spec = json.loads(text)
    delay, count = int(spec.get("delay", 3)), len(spec["questions"])
    call("showStart", show=text)
    time.sleep(LOBBY)
    for i in range(count):
        call("showNext")                       # SendQuestion
        time.sleep(delay + 10 + MARGIN)
        call("showNext")                       # ShowStat
        time.sleep(delay + 10 + MARGIN if i < count - 1 else delay + MARGIN)
    call("showNext")                           # FinishQuiz: the survivors post saveWinner
    time.sleep(5)
    call("showNext")                           # ShowWinner
    time.sleep(15)
    call("showNext")                           # ToDashboard


if __name__ == "__main__":
    main()
