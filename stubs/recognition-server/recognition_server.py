#!/usr/bin/env python3
"""Stand-in for the remote recognition server (not the real server, which is not available).

A small HTTP server on 127.0.0.1 that speaks the app's wire format (RemoteCapabilities,
RemoteRequestDto / RemoteResponseDto, RemoteOcrResponseDto, RemoteClassifyRequest/ResponseDto):
  GET  /v1/capabilities   the capability probe
  POST /v1/recognize      one stage request; "stage" is Text, Vision, Ocr or Classify
It works on what it receives: amount, currency, direction and counterparty are read from the text
sent; images (base64 JPEG in "image_base64") are read by Debian's tesseract, as the OCR stand-in
does. Every answer echoes request_id, input_id, input_revision and authorization_generation.

    python3 stubs/recognition-server/recognition_server.py [--port N] [--token T]

prints "listening on http://127.0.0.1:PORT"; the app's endpoint setting is that URL.
"""
import argparse, base64, json, re, shutil, subprocess, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ENGINE = "recognition-server-stand-in/1"
IDENTITY = "stand-in-" + uuid.uuid4().hex[:16]
MAX_BODY = 8 * 1024 * 1024
TESSERACT = shutil.which("tesseract")

AMOUNT = re.compile(r"(?P<pre>[¥￥$]|CNY|RMB|USD|HKD)?\s*(?P<num>\d{1,3}(?:,\d{3})+(?:\.\d{1,2})?|\d+\.\d{1,2}|\d+)\s*(?P<post>元|块|CNY|RMB|USD|HKD|美元|港币)?")
CURRENCY = {"¥": "CNY", "￥": "CNY", "元": "CNY", "块": "CNY", "CNY": "CNY", "RMB": "CNY",
            "$": "USD", "USD": "USD", "美元": "USD", "HKD": "HKD", "港币": "HKD"}
DIRECTIONS = [("Refund", ("退款", "退回", "refund")), ("Transfer", ("转账", "transfer")),
              ("Income", ("收款", "收入", "到账", "已收", "received")),
              ("Expense", ("支付", "付款", "消费", "支出", "扣款", "购买", "paid", "payment"))]
COUNTERPARTY = [re.compile(p) for p in (
    r"(?:收款方|付款方|商户|商家|对方|交易对象)[:：]\s*(?P<name>[^\s，,。；;]+)",
    r"(?:向|给)(?P<name>[^\s，,。；;]{1,24}?)(?:付款|支付|转账)",
    r"(?P<name>[^\s，,。；;]{1,24}?)向你(?:转账|付款)",
    r"来自(?P<name>[^\s，,。；;]{1,24})")]
CATEGORY_WORDS = {"餐饮": ("饭", "餐", "外卖", "咖啡", "奶茶", "美团", "饿了么"),
                  "交通": ("地铁", "公交", "打车", "滴滴", "加油", "停车", "高铁", "机票"),
                  "购物": ("超市", "淘宝", "京东", "商场", "便利店"),
                  "居住": ("房租", "水费", "电费", "燃气", "物业"),
                  "通讯": ("话费", "流量", "宽带"),
                  "娱乐": ("电影", "游戏", "会员")}


def extract(text):
    """Reads the transaction fields from text; returns (verdict, fields, evidence, missing)."""
    fields, evidence = {}, []
    best = None
    for m in AMOUNT.finditer(text):
        marked = m.group("pre") or m.group("post")
        near = any(w in text[max(0, m.start() - 6):m.start()] for w in ("金额", "支付", "付款", "收款", "实付", "合计"))
        if not (marked or near):
            continue
        best = m
        if marked:
            break
    if best:
        start = best.start("num")
        fields["amount"] = best.group("num").replace(",", "")
        fields["currency"] = CURRENCY[best.group("pre") or best.group("post") or "元"]
        evidence.append({"text": best.group("num"), "start": start, "end_exclusive": best.end("num"), "field": "amount"})
    for direction, words in DIRECTIONS:
        if any(w in text.lower() for w in words):
            fields["direction"] = direction
            break
    for pattern in COUNTERPARTY:
        m = pattern.search(text)
        if m:
            fields["counterparty"] = m.group("name")
            evidence.append({"text": m.group("name"), "start": m.start("name"), "end_exclusive": m.end("name"), "field": "counterparty"})
            break
    if "失败" in text:
        fields["transaction_succeeded"] = False
    elif any(w in text for w in ("成功", "已支付", "已到账", "已收款")):
        fields["transaction_succeeded"] = True
    missing = [k for k in ("amount", "direction", "counterparty") if k not in fields]
    verdict = "Financial" if "amount" in fields and "direction" in fields else ("Unknown" if "amount" in fields else "NonFinancial")
    return verdict, fields, evidence, missing


def ocr(image):
    """Hands the JPEG on to tesseract; returns the recognised text."""
    if not TESSERACT:
        raise ValueError("tesseract is not installed")
    out = subprocess.run([TESSERACT, "stdin", "stdout", "-l", "chi_sim+eng"], input=image, capture_output=True, timeout=60)
    if out.returncode != 0:
        out = subprocess.run([TESSERACT, "stdin", "stdout"], input=image, capture_output=True, timeout=60)
    if out.returncode != 0:
        raise ValueError("tesseract failed: " + out.stderr.decode(errors="replace")[-200:])
    return out.stdout.decode("utf-8", errors="replace").strip()


def classify(text, allowed):
    for category in allowed:
        if category and (category in text or any(w in text for w in CATEGORY_WORDS.get(category, ()))):
            return category
    return ""


def answer(req):
    stage = req.get("stage", "Classify")
    echo = {k: req[k] for k in ("request_id", "input_id", "input_revision", "authorization_generation")}
    echo.update(stage=stage, engine_version=ENGINE)
    text = req.get("text", "")
    if stage in ("Ocr", "Vision"):
        image = base64.b64decode(req.get("image_base64", ""), validate=True)
        if not image:
            raise ValueError("image_base64 is required for " + stage)
        read = ocr(image)
        if stage == "Ocr":
            blocks, pos = [], 0
            for line in read.splitlines():
                if line.strip():
                    start = read.index(line, pos)
                    blocks.append({"text": line, "start": start, "end_exclusive": start + len(line)})
                    pos = start + len(line)
            return dict(echo, text=read, blocks=blocks)
        text = read if not text else text + "\n" + read
    if stage == "Classify":
        return dict(echo, category=classify(text, req.get("allowed_categories", [])))
    if stage not in ("Text", "Vision"):
        raise ValueError("unknown stage " + stage)
    verdict, fields, evidence, missing = extract(text)
    return dict(echo, verdict=verdict, fields=fields, evidence=evidence, missing=missing)


class Handler(BaseHTTPRequestHandler):
    token = None

    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        sent = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        if not sent or (self.token and sent != self.token):
            self.reply(401, {"error": "unauthorized"})
            return False
        return True

    def do_GET(self):
        if self.path.rstrip("/") != "/v1/capabilities":
            return self.reply(404, {"error": "not found"})
        if self.authorized():
            stages = ["Text", "Classify"] + (["Ocr", "Vision"] if TESSERACT else [])
            self.reply(200, {"protocol_version": "1", "server_identity": IDENTITY, "capabilities": stages,
                             "max_body_bytes": MAX_BODY, "max_output_bytes": 65536, "retains_inputs": False})

    def do_POST(self):
        if self.path.rstrip("/") != "/v1/recognize":
            return self.reply(404, {"error": "not found"})
        length = int(self.headers.get("Content-Length") or 0)
        if length > MAX_BODY:
            return self.reply(413, {"error": "body too large"})
        body = self.rfile.read(length)
        if not self.authorized():
            return
        try:
            self.reply(200, answer(json.loads(body)))
        except (ValueError, KeyError, TypeError, subprocess.TimeoutExpired) as error:
            self.reply(400, {"error": str(error)})

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--token", default=None, help="accept only this bearer token (default: any non-blank)")
    args = parser.parse_args()
    Handler.token = args.token
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
