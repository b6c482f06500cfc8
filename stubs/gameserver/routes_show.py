"""Stand-in game server, the live show (stands in for the game server's show and its quiz endpoints, which cannot be
had here): one show at a time, played from a question file (show-sample.json) by a host that steps it along.

Host (show.py, or a test): POST /api/v5/admin/showStart with form field `show` = the question file's JSON
    {"prize": 1000, "delay": 3, "questions": [{"question": "...", "answers": ["A", "B", "C"], "right": 2}, ...]}
sends ResetCanContinue, CanContinue (the dashboards open QuizActivity) and OnGoing to every signed-in phone; each
POST /api/v5/admin/showNext then sends the next step: SendQuestion 1 (+ OnGoing), ShowStat 1, SendQuestion 2, ...,
FinishQuiz, ShowWinner, ToDashboard (+ NextSession). POST /api/v5/admin/technicalDifficulties sends
TechnicalDifficulties; POST /api/v5/admin/showState (quizIDSession) tells what the show holds. The pace is the host's;
every number comes from what the players sent.

Players: whoever asks quisStatus before the first question is in; later ones only watch. sendPoll records the first
answer to the current question; ShowStat counts them and puts out every player in who did not answer right. An out
player may ask balanceLives and useExtraLives until the next question (not after the last one): extra lives are one
for each user whose "upline" (posted by the settings' updateUpline) names the player, by username or identity, less
those used. FinishQuiz: the players still in share the prize.

What the show records in store.users[identity] (the leaderboard ranks from these):
    "correct": int, right answers over all shows;  "winnings": float, money won over all shows;
    "livesUsed": int, extra lives used;  and the profile strings "correctanswer", "earning", "currentbalance".
and one row per player and show in store.data["results"]: {"identity", "date" (UTC "yyyy-MM-dd HH:mm:ss"),
"quizIDSession", "correct", "money"}. store.data["show"] is the running show (None between shows), store.data["shows"]
every show by quizIDSession.
"""
import json
import time

from server import log, reply, route, store, ws_clients, ws_command


def broadcast(message):
    """To every signed-in phone (a socket counts once its login frame named the user)."""
    for conn in ws_clients():
        if conn.identity:
            conn.send(message)


def online_users():
    return len({c.identity for c in ws_clients() if c.identity})


def name_of(identity):
    user = store.users.get(identity) or {}
    return user.get("username") or identity


def lives_left(identity):
    user = store.users.get(identity) or {}
    names = {identity, user.get("username") or identity}
    given = sum(1 for u in store.users.values() if u.get("identity") != identity and u.get("upline") in names)
    return given - user.get("livesUsed", 0)


def current(identity):
    """The running show and the player's entry in it (None for either when there is none)."""
    show = store.data.get("show")
    return show, (show["players"].get(identity) if show else None)


def may_use_life(show, player):
    return (player is not None and show["step"] == "stat" and player["out_at"] == show["index"]
            and show["index"] < len(show["questions"]) - 1)


@route("/api/v5/admin/showStart", methods=("POST",))
def show_start(req):
    try:
        spec = json.loads(req.form.get("show", ""))
        questions = [{"question": q["question"], "answers": [str(a) for a in q["answers"]], "right": int(q["right"])}
                     for q in spec["questions"]]
        prize, delay = float(spec["prize"]), int(spec.get("delay", 3))
    except (ValueError, KeyError, TypeError) as e:
        return reply(False, "Zły plik pytań: %r" % e)
    if not questions or any(len(q["answers"]) != 3 or q["right"] not in (1, 2, 3) for q in questions):
        return reply(False, "Każde pytanie ma trzy odpowiedzi i numer dobrej (1-3)")
    with store.lock:
        if store.data.get("show"):
            return reply(False, "Gra już trwa")
        session = "show%d" % (time.time() * 1000)
        show = {"quizIDSession": session, "questions": questions, "prize": prize, "delay": delay,
                "index": -1, "step": "open", "players": {}, "winners": [], "share": 0.0}
        store.data["show"] = show
        store.data.setdefault("shows", {})[session] = show
    log("show %s starts: %d questions, prize %.2f" % (session, len(questions), prize))
    broadcast({"type": "ResetCanContinue"})
    broadcast({"type": "CanContinue"})
    broadcast({"type": "OnGoing", "onlineUsers": str(online_users())})
    return reply(True, "", data={"quizIDSession": session})


@route("/api/v5/admin/showNext", methods=("POST",))
def show_next(req):
    with store.lock:
        show = store.data.get("show")
        if show is None:
            return reply(False, "Nie ma gry")
        last = len(show["questions"]) - 1
        if show["step"] in ("open", "stat") and show["index"] < last:
            message, data = send_question(show)
        elif show["step"] == "question":
            message, data = show_stat(show)
        elif show["step"] == "stat":
            message, data = finish(show)
        elif show["step"] == "finish":
            show["step"] = "winners"
            message, data = {"type": "ShowWinner"}, {"winners": [name_of(w) for w in show["winners"]]}
        else:
            store.data["show"] = None
            message, data = {"type": "ToDashboard"}, {}
    broadcast(message)
    if message["type"] == "SendQuestion":
        broadcast({"type": "OnGoing", "onlineUsers": str(online_users())})
    if message["type"] == "ToDashboard":
        broadcast({"type": "NextSession", "publishDate": "...", "onlineUsers": str(online_users())})
    log("show %s: %s %s" % (show["quizIDSession"], message["type"], json.dumps(data, ensure_ascii=False)))
    return reply(True, message["type"], data=data)


@route("/api/v5/admin/technicalDifficulties", methods=("POST",))
def technical_difficulties(req):
    broadcast({"type": "TechnicalDifficulties"})
    return reply(True, "TechnicalDifficulties")


@route("/api/v5/admin/showState", methods=("POST",))
def show_state(req):
    """What the show and its players' records hold (for the host and the tests)."""
    with store.lock:
        show = store.data.get("shows", {}).get(req.form.get("quizIDSession", ""))
        if show is None:
            return reply(False, "Nie ma takiej gry")
        users = {k: {"correct": store.users[k].get("correct", 0), "winnings": store.users[k].get("winnings", 0.0),
                     "livesUsed": store.users[k].get("livesUsed", 0), "lives": lives_left(k)} for k in show["players"]}
        return reply(True, "", data=json.loads(json.dumps(dict(show, users=users, online=online_users()))))


def send_question(show):
    show["index"] += 1
    show["step"] = "question"
    i, q = show["index"], show["questions"][show["index"]]
    show["questionId"] = "%s-%d" % (show["quizIDSession"], i + 1)
    return ({"type": "SendQuestion", "question": q["question"], "ansA": q["answers"][0], "ansB": q["answers"][1],
             "ansC": q["answers"][2], "questionId": show["questionId"], "quizIDSession": show["quizIDSession"],
             "totalQuestion": str(len(show["questions"])), "lastQuestion": "1" if i == len(show["questions"]) - 1
             else "0", "delay": str(show["delay"]), "timestamp": str(int(time.time()))},
            {"question": i + 1, "questionId": show["questionId"], "players": sum(1 for p in show["players"].values() if p["in"])})


def show_stat(show):
    show["step"] = "stat"
    i, q = show["index"], show["questions"][show["index"]]
    right = str(q["right"])
    counts = {a: 0 for a in "123"}
    for player in show["players"].values():
        if i in player["answers"]:
            counts[player["answers"][i]] += 1
    total = sum(counts.values())
    for identity, player in show["players"].items():
        if not player["in"]:
            continue
        if player["answers"].get(i) == right:
            player["correct"] += 1
            user = store.users.get(identity)
            if user is not None:
                user["correct"] = user.get("correct", 0) + 1
                user["correctanswer"] = str(user["correct"])
        else:
            player["in"], player["out_at"] = False, i
    percent = {a: str(round(100 * n / total) if total else 0) for a, n in counts.items()}
    message = {"type": "ShowStat", "countA": str(counts["1"]), "countB": str(counts["2"]), "countC": str(counts["3"]),
               "percentA": percent["1"], "percentB": percent["2"], "percentC": percent["3"],
               "question": q["question"], "ansA": q["answers"][0], "ansB": q["answers"][1], "ansC": q["answers"][2],
               "quizAns": right}
    return message, {"counts": counts, "still_in": [name_of(k) for k, p in show["players"].items() if p["in"]]}


def finish(show):
    """The players still in after the last question share the prize; every player's result is recorded."""
    show["step"] = "finish"
    show["winners"] = [k for k, p in show["players"].items() if p["in"]]
    show["share"] = round(show["prize"] / len(show["winners"]), 2) if show["winners"] else 0.0
    date = time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime())
    for identity, player in show["players"].items():
        money = show["share"] if player["in"] else 0.0
        user = store.users.get(identity)
        if user is not None and money:
            user["winnings"] = user.get("winnings", 0.0) + money
            user["earning"] = "%.2f" % user["winnings"]
            user["currentbalance"] = "%.2f" % (float(user.get("currentbalance") or 0) + money)
        store.data.setdefault("results", []).append({"identity": identity, "date": date, "money": money,
                                                     "quizIDSession": show["quizIDSession"],
                                                     "correct": player["correct"]})
    return {"type": "FinishQuiz"}, {"winners": [name_of(w) for w in show["winners"]], "share": show["share"]}


@route("/api/v5/quisStatus/{id}", auth=True)
def quis_status(req):
    with store.lock:
        show, player = current(req.identity)
        if show is None:
            return reply(False, "Teraz nie ma gry")
        if player is None and show["step"] == "open":
            player = show["players"][req.identity] = {"in": True, "answers": {}, "correct": 0, "out_at": None,
                                                      "life_at": None}
        if player is None or not player["in"]:
            return reply(False, "Gra już trwa: możesz oglądać")
    return reply(True, "Powodzenia!")


@route("/api/v5/quizContinuity/{id}", auth=True)
def quiz_continuity(req):
    show, player = current(req.identity)
    return reply(player is not None and player["in"], "")


@route("/api/v5/sendPoll", methods=("POST",), auth=True)
def send_poll(req):
    with store.lock:
        show, player = current(req.identity)
        if show is None or show["step"] != "question" or req.form.get("id") != show["questionId"]:
            return reply(False, "To pytanie jest już zamknięte")
        if player is None or not player["in"]:
            return reply(False, "Już nie grasz: możesz oglądać")
        if req.form.get("answer") not in ("1", "2", "3"):
            return reply(False, "Nieznana odpowiedź")
        player["answers"].setdefault(show["index"], req.form["answer"])
    return reply(True, "Odpowiedź zapisana")


@route("/api/v5/balanceLives/{id}", auth=True)
def balance_lives(req):
    show, player = current(req.identity)
    lives = lives_left(req.identity)
    if show is not None and may_use_life(show, player) and lives > 0:
        return reply(True, "", data=str(lives))
    return reply(False, "Nie masz dodatkowej szansy", data=str(lives))


@route("/api/v5/useExtraLives", methods=("POST",), auth=True)
def use_extra_lives(req):
    with store.lock:
        show, player = current(req.identity)
        if player is not None and player["life_at"] == show["index"]:
            return reply(True, "Dodatkowa szansa wykorzystana: grasz dalej")
        if show is None or not may_use_life(show, player) or lives_left(req.identity) < 1:
            return reply(False, "Nie możesz teraz użyć dodatkowej szansy")
        user = store.users[req.identity]
        user["livesUsed"] = user.get("livesUsed", 0) + 1
        player["in"], player["out_at"], player["life_at"] = True, None, show["index"]
    log("show %s: %s uses an extra life" % (show["quizIDSession"], req.identity))
    return reply(True, "Dodatkowa szansa wykorzystana: grasz dalej")


@route("/api/v5/correctlyAnswered/{id}/{session}", auth=True)
def correctly_answered(req):
    show = store.data.get("shows", {}).get(req.params["session"])
    if show is None:
        return reply(False, "Nie ma takiej gry", data={})
    player = show["players"].get(req.identity)
    return reply(True, "", data={"correct": str(player["correct"] if player else 0),
                                 "total": str(len(show["questions"]))})


@route("/api/v5/saveWinner", methods=("POST",), auth=True)
def save_winner(req):
    show = store.data.get("shows", {}).get(req.form.get("idquiz", ""))
    if show is None or req.identity not in show["winners"]:
        return reply(False, "Tym razem bez wygranej")
    return reply(True, "Wygrywasz %.2f zł!" % show["share"])


@route("/api/v5/showTheWinners/{session}", auth=True)
def show_the_winners(req):
    show = store.data.get("shows", {}).get(req.params["session"])
    if show is None:
        return reply(False, "Nie ma takiej gry", data=[])
    return reply(True, "", data=[{"n": str(n + 1), "username": name_of(w),
                                  "img": (store.users.get(w) or {}).get("pic", ""), "money": "%.2f" % show["share"]}
                                 for n, w in enumerate(show["winners"])])


@ws_command("userChat")
def user_chat(conn, msg):
    if conn.identity and msg.get("message", "").strip():
        broadcast({"type": "UserChat", "sender": name_of(conn.identity), "message": msg["message"]})
