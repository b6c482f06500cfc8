"""Stand-in game server, dashboard and account routes: the caller's address (api.ipify.org) and myIP, checkStarted,
the profile picture (androidUploadImage, images/<id>) and the avatar images, updateUsername, universities,
updateUpline, updateUniversity, reminderStatus/reminderSet, showRank..., updatePaypal, userPaypal/savePaypal, the
next shows (store.data["futurequiz"], read by userDetails) and the waiting room on the WebSocket (login, NextSession,
OnGoing, online-user count).

The show (routes_show.py) keeps store.data["show"] (the show on air, None between shows), which checkStarted and the
waiting room answer from, and store.data["results"] (a row per player and show: identity, date, correct, money),
which the leaderboard (showRank) ranks. What the screens here post is kept on the user (store.users[identity]):
"username", "age", "upline", "university", "paypal", "reminder", "devicetoken", "ip", and "image" (the uploaded PNG,
whose address goes to "pic").
"""
import base64
import binascii
import datetime
import json
import os
import struct
import time
import zlib

from server import HERE, background, log, reply, route, store, ws_clients, ws_command

WAITING_ROOM_PERIOD = 10  # seconds between NextSession/OnGoing sends to everyone waiting

with open(os.path.join(HERE, "dashboard.json"), encoding="utf-8") as f:
    SETTINGS = json.load(f)  # universities, and the next shows' guests and air time


def today():
    return datetime.datetime.utcnow().date()


# ----------------------------------------------------------------------------------------------------- images

def png(width, height, rgb):
    """A plain one-colour PNG (the stand-in for the avatar and guest pictures of the image hosts)."""
    def chunk(kind, data):
        return struct.pack("!I", len(data)) + kind + data + struct.pack("!I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack("!IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


@route("/images/{name}", methods=("GET",))
def avatar(req):
    seed = zlib.crc32(req.params["name"].encode())
    rgb = (200, 200, 200) if req.params["name"].startswith("blank") else (seed & 255, seed >> 8 & 255, seed >> 16 & 255)
    return 200, "image/png", png(64, 64, rgb)


@route("/api/v5/androidUploadImage", methods=("POST",), auth=True)
def upload_image(req):
    try:
        image = base64.b64decode("".join(req.form.get("image_path", "").split()), validate=True)
    except (binascii.Error, ValueError):
        image = b""
    if not image.startswith(b"\x89PNG\r\n\x1a\n"):
        return reply(False, "Nieprawidłowy obraz")
    width, height = struct.unpack("!II", image[16:24])
    with store.lock:
        user = req.user
        user["image"] = image
        user["pic"] = "https://app.example/api/v5/images/" + user["identity"]
    log("picture of %s: %dx%d, %d bytes" % (user["identity"], width, height, len(image)))
    return reply(True, "Zdjęcie zapisane")


@route("/api/v5/images/{id}", methods=("GET",))
def user_image(req):
    """The uploaded picture, by identity or by the phone number without the country code."""
    with store.lock:
        for user in store.users.values():
            if req.params["id"] in (user["identity"], user.get("phonenumber")) and user.get("image"):
                return 200, "image/png", user["image"]
    return 404, reply(False, "Brak zdjęcia")


# ---------------------------------------------------------------------------------------------- address, live

@route("/", methods=("GET",))
def ipify(req):
    """api.ipify.org/?format=json: the caller's address."""
    return {"ip": req.address}


@route("/api/v5/myIP", methods=("POST",), auth=True)
def my_ip(req):
    with store.lock:
        req.user.update(ip=req.form.get("ip", ""), latitude=req.form.get("latitude", ""),
                            longitude=req.form.get("longitude", ""))
    log("ip of %s: %s" % (req.identity, req.form.get("ip", "")))
    return reply(True, "")


@route("/api/v5/checkStarted", auth=True)
def check_started(req):
    show = store.data.get("show")
    return reply(True, "", data=show["quizIDSession"]) if show else reply(False, "Teraz nie trwa żadna gra")


# ------------------------------------------------------------------------------------------------- profile

@route("/api/v5/updateUsername", methods=("POST",), auth=True)
def update_username(req):
    name = req.form.get("username", "").strip()
    if not name:
        return reply(False, "Podaj nazwę użytkownika")
    with store.lock:
        if any(u is not req.user and u.get("username", "").lower() == name.lower() for u in store.users.values()):
            return reply(False, "Ta nazwa jest już zajęta")
        req.user["username"] = name
    return reply(True, "Nazwa użytkownika zmieniona")


@route("/api/v5/universities", auth=True)
def universities(req):
    return reply(True, "", data=[{"id": str(i + 1), "name": n} for i, n in enumerate(SETTINGS["universities"])])


@route("/api/v5/updateUniversity", methods=("POST",), auth=True)
def update_university(req):
    name = req.form.get("university", "").strip()
    if name not in SETTINGS["universities"]:
        return reply(False, "Wybierz uczelnię z listy")
    with store.lock:
        req.user["university"] = name
    return reply(True, "Uczelnia zapisana")


@route("/api/v5/updateUpline", methods=("POST",), auth=True)
def update_upline(req):
    upline, age = req.form.get("upline", "").strip(), req.form.get("age", "").strip()
    if age and not age.isdigit():
        return reply(False, "Podaj wiek w latach")
    with store.lock:
        if upline:
            if not any(upline in (u.get("username"), u["identity"]) for u in store.users.values() if u is not req.user):
                return reply(False, "Nie ma gracza o nazwie " + upline)
            req.user["upline"] = upline
        if age:
            req.user["age"] = str(int(age))
    return reply(True, "Dane zapisane")


@route("/api/v5/reminderStatus/{id}", auth=True)
def reminder_status(req):
    on = req.user.get("reminder", False)
    return reply(on, "Przypomnienie włączone" if on else "Przypomnienie wyłączone")


@route("/api/v5/reminderSet/{id}/{devicetoken}", auth=True)
def reminder_set(req):
    """A toggle: the request carries no on/off value."""
    with store.lock:
        req.user["reminder"] = on = not req.user.get("reminder", False)
        if req.params["devicetoken"]:
            req.user["devicetoken"] = req.params["devicetoken"]
    return reply(True, "Przypomnę Ci o następnej grze" if on else "Przypomnienie wyłączone")


def save_paypal(req, address):
    address = address.strip()
    if "@" not in address[1:-1]:
        return reply(False, "Podaj adres e-mail konta PayPal")
    with store.lock:
        req.user["paypal"] = address
    return reply(True, "Adres PayPal zapisany")


@route("/api/v5/updatePaypal", methods=("POST",), auth=True)
def update_paypal(req):
    return save_paypal(req, req.form.get("paypal", ""))


@route("/api/v5/savePaypal", methods=("POST",), auth=True)
def save_paypal_email(req):
    return save_paypal(req, req.form.get("email", ""))


@route("/api/v5/userPaypal/{id}", auth=True)
def user_paypal(req):
    paypal = req.user.get("paypal", "")
    return reply(True, "", data=paypal) if paypal else reply(False, "Nie podano jeszcze adresu PayPal")


# ------------------------------------------------------------------------------------------------- leaderboard

@route("/api/v5/showRank{spins}/{id}/{date}", auth=True)
def show_rank(req):
    """spins: group (0 players, 1 universities), measure (0 correct answers, 1 money), period (0 the week of
    {date}, from Monday, 1 all time)."""
    group, measure, period = (req.params["spins"] + "000")[:3]
    try:
        until = datetime.date.fromisoformat(req.params["date"])
    except ValueError:
        until = today()
    since = "0000-00-00" if period == "1" else (until - datetime.timedelta(days=until.weekday())).isoformat()
    until = until.isoformat()

    totals = {}  # name -> [score, img, identities]
    with store.lock:
        scores = {}
        for row in store.data.get("results", []):
            if since <= row["date"][:10] <= until:
                value = row["money"] if measure == "1" else row["correct"]
                scores[row["identity"]] = scores.get(row["identity"], 0) + value
        for user in store.users.values():
            key = user.get("university") if group == "1" else user["identity"]
            if key:
                entry = totals.setdefault(key, [0, "" if group == "1" else user.get("pic", ""), set()])
                entry[0] += scores.get(user["identity"], 0)
                entry[2].add(user["identity"])
        names = {u["identity"]: u.get("username") or "Gracz " + u["identity"][-3:] for u in store.users.values()}
    ranked = sorted((e for e in totals.items() if e[1][0] > 0), key=lambda e: -e[1][0])

    def shown(value):
        return "%.2f zł" % value if measure == "1" else str(value)

    data = [{"n": str(i + 1), "username": key if group == "1" else names[key], "img": img, "tmoney": shown(value)}
            for i, (key, (value, img, _)) in enumerate(ranked[:50])]
    mine = next((i for i, (_, e) in enumerate(ranked) if req.identity in e[2]), None)
    own_key = req.user.get("university") if group == "1" else req.identity
    mydata = {"username": (own_key or "") if group == "1" else names[req.identity],
              "tmoney": shown(ranked[mine][1][0] if mine is not None else 0),
              "n": str(mine + 1) if mine is not None else "--", "img": req.user.get("pic", "")}
    if not data:
        return reply(False, "Brak wyników w tym okresie", data=[], mydata=mydata)
    return reply(True, "", data=data, mydata=mydata)


# ------------------------------------------------------------------------------------- next shows, waiting room

def next_shows():
    """The coming shows: one a day at SETTINGS["airtime"] UTC, guests in turn (date as yyyy-MM-dd HH:mm:ss UTC)."""
    now = datetime.datetime.utcnow()
    hour, minute = map(int, SETTINGS["airtime"].split(":"))
    guests = SETTINGS["guests"]
    shows = []
    for day in range(len(guests) + 1):
        at = datetime.datetime.combine(now.date() + datetime.timedelta(days=day), datetime.time(hour, minute))
        if at > now and len(shows) < len(guests):
            guest = guests[at.toordinal() % len(guests)]
            shows.append(dict(guest, date=at.strftime("%Y-%m-%d %H:%M:%S")))
    return shows


store.data["futurequiz"] = next_shows()


def online_users():
    return len({c.identity for c in ws_clients() if c.identity and not c.closed})


def waiting_room_message():
    if store.data.get("show"):
        return {"type": "OnGoing", "onlineUsers": str(online_users())}
    shows = store.data["futurequiz"]
    return {"type": "NextSession", "publishDate": shows[0]["date"] if shows else "...",
            "onlineUsers": str(online_users())}


@ws_command("login")
def login(conn, msg):
    if conn.identity is None:
        log("ws login refused: unknown token")
        return
    conn.send(waiting_room_message())
    log("online users: %d" % online_users())


@background
def waiting_room():
    while True:
        time.sleep(WAITING_ROOM_PERIOD)
        store.data["futurequiz"] = next_shows()
        message = waiting_room_message()
        for conn in ws_clients():
            if conn.identity:
                conn.send(message)
