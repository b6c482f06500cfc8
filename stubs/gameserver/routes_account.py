"""Stand-in game server, sign-in and account routes: register (the SMS code goes to the log, standing in for the SMS
gateway), confirm, registerEmail, refreshJwt, userDetails/{id}, page/{id} (from pages.json) and rtmpServer."""
import json
import os
import secrets

from server import HERE, WS_PATH, log, reply, route, store

# A new user's profile: every field the screens read from userDetails' data (age "" sends the dashboard on to the
# settings screen until updateUpline sets one). Route modules may set more fields on store.users[identity].
PROFILE = {
    "pic": "", "username": "", "earning": "0", "paypal": "", "correctanswerWords": "0", "correctanswer": "0",
    "balancelive": "0", "balanceliveWords": "0", "appversion": "1.0",
    "textupdate": "Jest nowa wersja aplikacji, zaktualizuj ją w sklepie",
    "facebook": "https://www.facebook.com/", "twitter": "https://twitter.com/",
    "instagram": "https://www.instagram.com/", "age": "", "upline": "", "university": "", "city": "",
    "currentbalance": "0.00",
}
STREAM_URL = "rtmp://app.example/live/test"  # the RTMP stand-in (stubs/rtmp) on this machine

with open(os.path.join(HERE, "pages.json"), encoding="utf-8") as f:
    PAGES = json.load(f)

codes = {}  # fullphone -> code sent by "SMS"


def sign_in(identity, countrycode, phone):
    """The user's jwt, the user made on first sign-in."""
    with store.lock:
        if identity not in store.users:
            store.users[identity] = dict(PROFILE, identity=identity, countrycode=countrycode, phonenumber=phone)
            log("new user %s" % identity)
    return store.issue_jwt(identity)


@route("/api/v5/register", methods=("POST",))
def register(req):
    fullphone, phone = req.form.get("fullphone", ""), req.form.get("phoneonly", "")
    if not phone.strip():
        return reply(False, "Podaj numer telefonu")
    code = "%04d" % secrets.randbelow(10000)
    codes[fullphone] = code
    log("SMS to %s: code %s" % (fullphone, code))
    return reply(True, "Kod został wysłany SMS-em")


@route("/api/v5/confirm", methods=("POST",))
def confirm(req):
    fullphone, code = req.form.get("fullphone", ""), req.form.get("confirmcode", "")
    if fullphone not in codes:
        return reply(False, "Najpierw poproś o kod SMS")
    if code.strip() != codes[fullphone]:
        return reply(False, "Nieprawidłowy kod")
    del codes[fullphone]
    countrycode = req.form.get("countrycode", "")
    return reply(True, "Numer potwierdzony", jwt=sign_in(fullphone, countrycode, fullphone[len(countrycode):]))


@route("/api/v5/registerEmail", methods=("POST",))
def register_email(req):
    mail = req.form.get("fullphone", "")
    if "@" not in mail:
        return reply(False, "Podaj adres e-mail")
    return reply(True, "Zarejestrowano", jwt=sign_in(mail, "", mail))


@route("/api/v5/refreshJwt", auth=True)
def refresh_jwt(req):
    return reply(True, "", jwt=store.refresh_jwt(req.jwt))


@route("/api/v5/userDetails/{id}", auth=True)
def user_details(req):
    user = store.users.get(req.params["id"])
    if user is None:
        return reply(False, "Nie ma takiego użytkownika")
    data = {k: user.get(k, v) for k, v in PROFILE.items()}
    data["futurequiz"] = store.data.get("futurequiz", [])
    return reply(True, "", data=data)


@route("/api/v5/page/{id}")
def page(req):
    found = PAGES.get(req.params["id"])
    if found is None:
        return reply(False, "Nie ma takiej strony")
    return reply(True, "", data=found)


@route("/api/v5/rtmpServer", auth=True)
def rtmp_server(req):
    return reply(True, "", data=STREAM_URL, socketaddress="wss://%s%s" % (req.host or "app.example", WS_PATH))
