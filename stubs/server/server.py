#!/usr/bin/env python3
"""Stand-in for the company's sales server, the REST API (under /api/) that the app's
utils.APIManager talks to: login and session checks, mobile settings, the master-data sync
(user info, customers, stock, prices, promotions, packages, locations, reports, sales history …)
and the posts (transactions, payments, check-ins, new customers, stock takes, van-sales closing,
images, database backups, sync logs, push token, logout).

It serves the rows of seed.json and keeps what is posted in memory for as long as it runs.
Every call but login needs the bearer token that login hands out. Lists come in pages of
PER_PAGE rows with next_page_url. Binds 127.0.0.1 only; prints "PORT <n>" as its first line.

    python3 stubs/server/server.py --port 8080
"""
import argparse, base64, datetime, email, email.policy, json, os, secrets, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

PER_PAGE = 10
SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")))
TABLES = SEED["tables"]
LOCK = threading.Lock()
TOKENS = {}  # token -> user
HANDED = {}  # token -> ids of the notifications handed in that login
MONTHS = ("one_month", "two_month", "three_month", "four_month", "five_month", "six_month")
POSTED = {k: [] for k in ("trans", "payment", "checkin", "new_customer", "stock_take", "closing",
                          "image", "database", "sync_log", "fcm_token", "logout", "vansales_opening")}


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def user_rows(user, table):
    """The table's rows this user may see: those of the user's companies and of the user."""
    rows = []
    for r in TABLES.get(table, []):
        if "company_id" in r and r["company_id"] not in user["companies"]:
            continue
        if "user_id" in r and r["user_id"] != user["id"]:
            continue
        rows.append(aged(r) if table == "customer_aging" else r)
    return rows


def aged(r):
    """An outstanding invoice's amount in the month of its age: this month first, the sixth and older last."""
    d, t = datetime.date.fromisoformat(r["created_at"][:10]), datetime.date.today()
    n = min(max((t.year - d.year) * 12 + t.month - d.month, 0), len(MONTHS) - 1)
    return dict(r, **{k: r["total_amt"] if i == n else 0.0 for i, k in enumerate(MONTHS)})


def png(w=16, h=16, grey=200):
    """A plain grey PNG, the stand-in's picture for every image path."""
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes([grey]) * w for _ in range(h))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 0, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def filtered(rows, q, keys):
    for k in keys:
        if k in q:
            rows = [r for r in rows if str(r.get(k, "")) == q[k]]
    return rows


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    def reply(self, code, obj, ctype="application/json"):
        data = obj if isinstance(obj, bytes) else json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def page(self, path, rows, q):
        """A page of rows in the paginator shape the app reads (data, next_page_url)."""
        n = max(int(q.get("page", "1")), 1)
        per = int(q.get("per_page", PER_PAGE))
        last = max((len(rows) + per - 1) // per, 1)
        nxt = None
        if n < last:
            args = dict(q, page=str(n + 1))
            nxt = "http://%s/api/%s?%s" % (self.headers.get("Host"), path, urlencode(args))
        return {"current_page": n, "last_page": last, "per_page": per, "total": len(rows),
                "data": rows[(n - 1) * per:n * per], "next_page_url": nxt}

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/"):
            msg = email.message_from_bytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw,
                                           policy=email.policy.HTTP)
            form = {}
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                form[name] = {"filename": part.get_filename(), "size": len(part.get_payload(decode=True) or b"")} \
                    if part.get_filename() else part.get_content()
            return form
        if "json" in ctype:
            return json.loads(raw or b"{}")
        return {k: v[0] for k, v in parse_qs(raw.decode()).items()}

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        path = url.path[len("/api/"):] if url.path.startswith("/api/") else url.path.lstrip("/")
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        b = self.body() if method == "POST" else {}
        with LOCK:
            if path == "login" and method == "POST":
                return self.login(b)
            if path.startswith("files/"):
                return self.file(path[len("files/"):])
            auth = self.headers.get("Authorization", "")
            user = TOKENS.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
            if user is None:
                return self.reply(401, {"message": "Unauthenticated."})
            fn = ROUTES.get((method, path.split("/")[0]))
            if fn is None:
                return self.reply(404, {"message": "Not found: " + path})
            code, obj = fn(self, user, path, q, b)
            self.reply(code, obj)

    def login(self, b):
        user = next((u for u in SEED["users"] if u["username"] == b.get("username")), None)
        if user is None or user["password"] != b.get("password"):
            return self.reply(401, {"status": 401, "message": "Invalid username or password"})
        if not user["is_active"]:
            return self.reply(403, {"status": 403, "message": "This account is inactive"})
        token = secrets.token_hex(20)
        TOKENS[token] = user
        self.reply(200, {"status": 200, "access_token": token, "company_id": user["companies"][0],
                         "image_url": "http://%s/files/" % self.headers.get("Host")})

    def file(self, name):
        """Image paths get a placeholder picture; reports made by report/generate a one-page PDF naming the document."""
        if name.lower().endswith((".jpg", ".jpeg", ".png")):
            return self.reply(200, png(), "image/png")
        text = name.rsplit(".", 1)[0].replace("(", "").replace(")", "")
        stream = b"BT /F1 18 Tf 72 720 Td (" + text.encode() + b") Tj ET"
        objs = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R "
                b"/Resources << /Font << /F1 5 0 R >> >> >>",
                b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
                b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
        out, offs = b"%PDF-1.4\n", []
        for i, o in enumerate(objs):
            offs.append(len(out))
            out += b"%d 0 obj\n" % (i + 1) + o + b"\nendobj\n"
        xref = len(out)
        out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
        out += b"".join(b"%010d 00000 n \n" % o for o in offs)
        out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
        self.reply(200, out, "application/pdf")


# ---- GET ----

def user_status(h, user, path, q, b):
    return 200, {"username": user["username"], "is_active": user["is_active"]}


def mobile_settings(h, user, path, q, b):
    return 200, SEED["mobile_settings"]


def account_setting(h, user, path, q, b):
    return 200, {"setting": next(s for s in SEED["account_settings"] if s["company_id"] in user["companies"])}


def tables(h, user, path, q, b):
    """tables/<t1>,<t2>…: those master tables whole, {table: rows}."""
    names = path.split("/", 1)[1].split(",")
    if any(t not in TABLES for t in names):
        return 404, {"message": "No such table in " + path}
    return 200, {t: user_rows(user, t) for t in names}


def sync(h, user, path, q, b):
    """sync/<table>: one page of a master table."""
    names = path.split("/", 1)[1]
    if names not in TABLES:
        return 404, {"message": "No table " + names}
    rows = filtered(user_rows(user, names), q, ("company_id", "stock_code", "cust_code", "uom", "location"))
    return 200, h.page(path, rows, q)


def sales_history(h, user, path, q, b):
    table = path.split("/", 1)[1]
    return 200, {"sales_history": h.page(path, filtered(user_rows(user, table), q, ("company_id",)), q)}


def status_data(h, user, path, q, b):
    """data/<table>: {"status": 200, "data": rows} for the calls that read that shape."""
    table = path.split("/", 1)[1]
    rows = filtered(user_rows(user, table), q, ("company_id", "stock_code", "uom", "location", "cust_code"))
    if table == "checkin":
        rows = filtered([c for c in POSTED["checkin"] if c["company_id"] in user["companies"]], q,
                        ("company_id", "cust_code"))
    if table == "notifications":
        seen = HANDED.setdefault(h.headers.get("Authorization"), set())
        rows = [n for n in rows if n.get("username", user["username"]) == user["username"] and n["id"] not in seen]
        seen.update(n["id"] for n in rows)
    if table == "stock_addt_info":
        base = "http://%s/files/" % h.headers.get("Host")
        rows = [dict(r, attachment=json.dumps([dict(a, attachment=base + a["attachment"]) for a in json.loads(r["attachment"])]))
                for r in rows]
    return 200, {"status": 200, "data": rows}


def stock_image(h, user, path, q, b):
    """stock-image/<stock code>/<company id>, both base64: that stock's images."""
    code, cid = (base64.b64decode(p + "=" * (-len(p) % 4), altchars=b"-_").decode() for p in path.split("/")[1:3])
    rows = [r for r in user_rows(user, "stock_img") if r["stock_code"] == code and str(r["company_id"]) == cid]
    return 200, {"status": 200, "data": rows}


def order_status(h, user, path, q, b):
    rows = [{"trans_no": t["trans_no"], "status": t["status"], "cust_code": t["cust_code"],
             "cust_name": t["cust_name"], "post_remark": t.get("remark1", ""), "total_amt": t["total_amt"],
             "milestone_date": t["sent_at"]} for t in POSTED["trans"] if t["username"] == user["username"]]
    return 200, {"transaction": {"data": rows}}


def coin(h, user, path, q, b):
    hist = filtered(user_rows(user, "coin_history"), q, ("company_id", "cust_code"))
    used = sum(t.get("coin", 0) for t in POSTED["trans"]
               if t["cust_code"] == q.get("cust_code") and str(t["company_id"]) == q.get("company_id"))
    hist = [dict(r, coin=r["coin"] - used) for r in hist]
    return 200, {"coin_history": hist, "coin_stock": filtered(user_rows(user, "coin_stock"), q, ("company_id",))}


# ---- POST ----

def next_id(kind):
    return len(POSTED[kind]) + 1


def post_trans(h, user, path, q, b):
    """Stores a document; a sales order over the stock on hand is refused with type so_qty
    where the company checks it."""
    t, dtl = b["trans"], b.get("details", [])
    info = next((c for c in TABLES["company_info"] if c["company_id"] == t["company_id"]), {})
    if t["trans_type"] == 2 and info.get("so_qty_checking") == 1:
        over = []
        for d in dtl:
            bal = sum(r["bal_qty"] for r in TABLES["stock_location_qty"] if r["company_id"] == t["company_id"]
                      and r["stock_code"] == d["stock_code"] and r["uom"] == d["uom"]
                      and r["location"] == d.get("location", ""))
            if d["quantity"] > bal:
                over.append({"stock_code": d["stock_code"], "uom": d["uom"], "location": d.get("location", "")})
        if over:
            return 200, {"status": 422, "type": "so_qty", "message": "Quantity over balance", "data": over}
    if any(x["trans_no"] == t["trans_no"] and x["company_id"] == t["company_id"] for x in POSTED["trans"]):
        return 200, {"status": 409, "type": "error", "message": t["trans_no"] + " was sent before"}
    tid = next_id("trans")
    POSTED["trans"].append(dict(t, id=tid, details=dtl, username=user["username"], user_id=user["id"], status="Pending",
                                sent_at=now(), is_imported=0))
    payments = []
    for p in b.get("payment", []):
        pid = next_id("payment")
        POSTED["payment"].append(dict(p, id=pid, doc_trans_id=tid, username=user["username"], sent_at=now()))
        payments.append({"trans_no": p["trans_no"], "payment_id": pid})
    return 200, {"status": 200, "message": t["trans_no"] + " received", "trans_id": tid, "payment": payments}


def post_payment(h, user, path, q, b):
    """Stores a payment; one whose number the company already holds is refused, as a document is."""
    p = b["payment"]
    if any(x["trans_no"] == p["trans_no"] and x["company_id"] == p["company_id"] for x in POSTED["payment"]):
        return 200, {"status": 409, "type": "error", "message": p["trans_no"] + " was sent before"}
    pid = next_id("payment")
    POSTED["payment"].append(dict(p, id=pid, username=user["username"], sent_at=now()))
    return 200, {"status": 200, "message": p["trans_no"] + " received", "payment_id": pid}


def post_store(kind, key):
    def fn(h, user, path, q, b):
        rid = next_id(kind)
        POSTED[kind].append(dict(b, id=rid, username=user["username"], sent_at=now()))
        return 200, {"status": 200, "message": "%s received" % b.get(key, kind), "id": rid}
    return fn


def post_new_customer(h, user, path, q, b):
    """A customer posted again under a code already held updates that record."""
    old = next((x for x in POSTED["new_customer"] if x.get("cust_code") == b.get("cust_code")
                and x.get("company_id") == b.get("company_id")), None)
    if old:
        old.update(b, sent_at=now())
        return 200, {"status": 200, "message": "%s updated" % old["cust_code"], "id": old["id"], "cust_code": old["cust_code"]}
    code, fn = post_store("new_customer", "cust_code")(h, user, path, q, b)
    return code, dict(fn, cust_code=b.get("cust_code", ""))


def post_fcm(h, user, path, q, b):
    POSTED["fcm_token"].append({"username": user["username"], "token": b.get("token", "")})
    return 200, {"status": 200, "message": "Token saved"}


def post_logout(h, user, path, q, b):
    POSTED["logout"].append({"username": user["username"], "at": now()})
    for tok in [k for k, u in TOKENS.items() if u is user]:
        del TOKENS[tok]
    return 200, {"status": 200, "message": "Logged out"}


def check_trans(h, user, path, q, b):
    """order_status 1 with the server id when the document arrived, else 0."""
    kind = "payment" if int(b.get("trans_type", 0)) == 6 else "trans"
    hit = next((x for x in POSTED[kind] if x["trans_no"] == b.get("trans_no")
                and int(x["company_id"]) == int(b.get("company_id", 0))), None)
    return 200, {"status": 200, "order_status": 1 if hit else 0, "trans_id": hit["id"] if hit else 0}


def generate_report(h, user, path, q, b):
    hit = any(x["trans_no"] == b.get("trans_no") for x in POSTED["trans"]) or any(
        r["trans_no"] == b.get("trans_no") for t in ("sales_inv_history", "sales_do_history") for r in TABLES[t])
    if not hit:
        return 200, {"url": "", "message": "No such document"}
    return 200, {"url": "http://%s/files/%s-%s.pdf" % (h.headers.get("Host"), b.get("file_name", "report"), b["trans_no"])}


def summary(h, user, path, q, b):
    """summary/sales: totals per agent, type and posting user (created_by: that user's id, which
    summary/header's user_id filters by); summary/detail: one document with its lines."""
    cid = int(b.get("company_id", 0))
    docs = [t for t in POSTED["trans"] if (cid == 0 and t["company_id"] in user["companies"]) or t["company_id"] == cid]
    key = "sent_at" if str(b.get("date_type", "1")) == "1" else "created_at"
    docs = [t for t in docs if b.get("date_from", "") <= t.get(key, "")[:10] <= b.get("date_to", "9999")]
    if path == "summary/detail":
        t = next((t for t in docs if t["trans_no"] == b.get("trans_no")), None)
        if t is None:
            return 404, {"message": "No such document"}
        return 200, {"order": dict(t, transaction_detail=t["details"])}
    if path == "summary/header":
        search = b.get("search", "").lower()
        docs = [t for t in docs if str(b.get("agent", "0")) in ("0", t["agent"]) and int(b.get("trans_type", 0)) in (0, t["trans_type"])
                and b.get("user_id", "") in ("", str(t["user_id"])) and int(b.get("import_status", 0)) in (0, t["is_imported"] + 1)
                and any(search in str(t.get(k, "")).lower() for k in ("trans_no", "cust_code", "cust_name"))]
        agents = sorted({(t["agent"], t["company_id"]) for t in docs})
        return 200, {"header": docs, "agents": [{"code": a, "company_id": c} for a, c in agents]}
    groups = {str(n): [] for n in range(1, 7)}
    totals = {}
    for t in docs:
        k = (t["company_id"], t["agent"], t["trans_type"], t["user_id"])
        totals[k] = totals.get(k, 0) + t["total_amt"]
    for (c, agent, tt, poster), total in sorted(totals.items()):
        if 1 <= tt <= 6:
            u = next((u for u in SEED["users"] if u["code"] == agent), {"email": ""})
            groups[str(tt)].append({"company_id": c, "agent": agent, "email": u["email"],
                                    "total": "%.2f" % total, "trans_type": tt, "created_by": str(poster)})
    return 200, {"summary": groups, "users": [{"id": u["id"], "email": u["email"]} for u in SEED["users"]]}


def vansales(h, user, path, q, b):
    loc, cid = b.get("location", ""), int(b.get("company_id", 0) or 0)
    if path == "vansales/opening":
        if any(o["location"] == loc and o["open"] for o in POSTED["vansales_opening"]):
            return 200, {"status": 200, "type": "error", "message": loc + " is already open"}
        POSTED["vansales_opening"].append({"location": loc, "company_id": cid, "open": True, "at": now()})
        return 200, {"status": 200, "type": "success", "message": loc + " opened"}
    if path == "vansales/stock":
        return 200, {"status": 200, "data": [r for r in user_rows(user, "stock_location_qty")
                                             if r["location"] == loc and r["company_id"] == cid]}
    opened = [o for o in POSTED["vansales_opening"] if o["location"] == loc and o["open"]]
    if not opened:
        return 200, {"status": 200, "type": "error", "message": loc + " is not open"}
    for o in opened:
        o["open"] = False
    POSTED["closing"].append(dict(b, username=user["username"], at=now()))
    return 200, {"status": 200, "type": "success", "message": "%s closed with %d items" % (loc, len(b.get("stocks", [])))}


def upload(h, user, path, q, b):
    kind = "database" if path == "upload/database" else "image"
    files = [v for v in b.values() if isinstance(v, dict)]
    if not files or not files[0]["size"]:
        return 422, {"status": 422, "message": "No file"}
    POSTED[kind].append(dict(files[0], type=b.get("type", ""), username=user["username"]))
    stk = next((r for r in user_rows(user, "stock") if r["stock_code"] == files[0]["filename"].rsplit("_", 1)[0]), None)
    if b.get("type") == "Stock" and stk:
        imgs = [r for r in TABLES["stock_img"] if r["stock_code"] == stk["stock_code"] and r["company_id"] == stk["company_id"]]
        TABLES["stock_img"].append({"id": max(r["id"] for r in TABLES["stock_img"]) + 1, "company_id": stk["company_id"],
                                    "stock_code": stk["stock_code"], "uom": imgs[0]["uom"] if imgs else "", "seq": len(imgs) + 1,
                                    "img_path": "stock/" + files[0]["filename"], "created_at": now(), "updated_at": now(), "deleted_at": ""})
    return 200, {"status": 200, "message": files[0]["filename"] + " uploaded"}


def sync_log(h, user, path, q, b):
    POSTED["sync_log"].append(dict(b, username=user["username"]))
    return 200, {"status": 200, "message": "Sync log saved"}


def posted(h, user, path, q, b):
    """posted/<kind>: what was posted, as the server stores it."""
    return 200, {"data": POSTED.get(path.split("/", 1)[1], [])}


ROUTES = {
    ("GET", "user"): user_status, ("GET", "mobile-settings"): mobile_settings,
    ("GET", "account-setting"): account_setting, ("GET", "sync"): sync, ("GET", "tables"): tables,
    ("GET", "sales-history"): sales_history, ("GET", "data"): status_data,
    ("GET", "order-status"): order_status, ("GET", "stock-image"): stock_image, ("GET", "coin"): coin, ("GET", "posted"): posted,
    ("POST", "trans"): post_trans, ("POST", "payment"): post_payment,
    ("POST", "checkin"): post_store("checkin", "trans_no"), ("POST", "new-customer"): post_new_customer,
    ("POST", "stock-take"): post_store("stock_take", "trans_no"), ("POST", "fcm-token"): post_fcm,
    ("POST", "logout"): post_logout, ("POST", "check-trans"): check_trans,
    ("POST", "report"): generate_report, ("POST", "summary"): summary, ("POST", "vansales"): vansales,
    ("POST", "upload"): upload, ("POST", "sync-log"): sync_log,
}

if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8080)
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("PORT %d" % srv.server_address[1], flush=True)
    srv.serve_forever()
