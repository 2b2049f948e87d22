#!/usr/bin/env python3
"""Stand-in for the company's .NET "AndroidImportService" SOAP service and its SQL Server.

Usage: python3 stubs/import_service.py PORT DATA_DIR [BUILD_DELAY_SECONDS]
Serves SOAP 1.1 on 127.0.0.1:PORT (any path) and prints "ready" once listening. Each SQL Server
database is DATA_DIR/<db>.sqlite, made on first use from stubs/seed.sql. Built and uploaded files live
in DATA_DIR/files, app packages in DATA_DIR/apps/<package>_<version>.apk. The licence calls (CheckReg,
WELIC_*) always refuse; the service key (i_pp) is never checked. The optional delay keeps each built
device database "not ready" that long (CheckFile_New's wait), and is how long an upload takes.
"""
import base64, os, re, sqlite3, sys, threading, time, uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

PORT, DATA = int(sys.argv[1]), os.path.realpath(sys.argv[2])
DELAY = float(sys.argv[3]) if len(sys.argv) > 3 else 0
SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.sql")
FILES = os.path.join(DATA, "files")
lock = threading.Lock()
jobs = {}  # device database being built: name -> "0", or "exp_..." when it failed


def inside(base, name):
	p = os.path.realpath(os.path.join(base, name or ""))
	if not p.startswith(DATA + os.sep):
		raise Exception("Ficheiro inválido: %s" % name)
	return p


def find(name):  # a file named relative to DATA_DIR/files or DATA_DIR
	for p in (inside(FILES, name), inside(DATA, name)):
		if os.path.isfile(p):
			return p
	raise Exception("Ficheiro não encontrado: %s" % name)


def erp_path(db):  # the "SQL Server database" db, made from the seed on first use
	p = inside(DATA, "%s.sqlite" % db)
	with lock:
		if not os.path.exists(p):
			c = sqlite3.connect(p + ".tmp")
			with open(SEED, encoding="utf-8") as f:
				c.executescript(f.read())
			c.close()
			os.replace(p + ".tmp", p)
	return p


def erp(db):
	return sqlite3.connect(erp_path(db), timeout=30)


def build(a, name):
	try:
		e = erp_path(a["i_db"])
		time.sleep(DELAY)
		out = os.path.join(FILES, name)
		c = sqlite3.connect(out + ".tmp")
		c.execute("Attach ? as e", (e,))
		for t, sql in c.execute("Select name, sql from e.sqlite_master Where type='table'").fetchall():
			c.execute(sql)
			w = " Where Data>=date('now',?)" if t == "MovLeiturasHist" else ""
			c.execute("Insert into main.%s Select * from e.%s%s" % (t, t, w), ("-%d days" % int(a["i_numdiashist"] or 0),) if w else ())
		c.execute("Update main.MovLeiturasHist Set RegistoServer=1")
		c.commit()
		c.close()
		os.replace(out + ".tmp", out)
		jobs.pop(name, None)
	except Exception as x:
		jobs[name] = "exp_%s" % x


def SQLToSQLite_AGLeitura(a):
	name = "AGLeitura_%s.db" % uuid.uuid4().hex[:12]
	jobs[name] = "0"
	threading.Thread(target=build, args=(a, name), daemon=True).start()
	return name


def CheckFile_New(a):
	p = inside(FILES, a["fn"])
	return "%s|%d" % (a["fn"], os.path.getsize(p)) if os.path.isfile(p) else jobs.get(a["fn"], "")


def GetFileChunk_New(a):
	with open(find(a["db_filename"]), "rb") as f:
		size, start, n = os.fstat(f.fileno()).st_size, int(a["StartIndex"]), int(a["Length"])
		if start < 0 or n <= 0 or start >= size:
			return "exp_Intervalo inválido: %d+%d (tamanho %d)" % (start, n, size)
		f.seek(start)
		return base64.b64encode(f.read(n)).decode()


def KillFile(a):
	os.remove(find(a["db_filename"]))
	return "ok"


def DeviceTOSQL_AGLeitura(a):
	f, u = inside(FILES, a["db_filename"]), a["utilizador"]
	os.makedirs(FILES, exist_ok=True)
	with open(f, "wb") as o:
		o.write(base64.b64decode(a["db_data"] or ""))
	time.sleep(DELAY)
	t = sqlite3.connect(f)
	leituras = t.execute("Select Identificador, Leitura, Data, Guid from MovLeituras Order By Data").fetchall()
	rota = t.execute("Select Identificador, Ordem from ItinerarioLeituras Where Utilizador=? Order By Ordem", (u,)).fetchall()
	t.close()
	e = erp(a["db"])
	with e:
		for i, l, d, g in leituras:
			e.execute("Insert into MovLeiturasHist (Identificador, Leitura, Data, RegistoServer, Guid) values (?,?,?,1,?)", (i, l, d, g))
			e.execute("Update MovLeituras Set UltLeitura=?, UltData=?, NumContagens=ifnull(NumContagens,0)+1 Where Identificador=?", (l, d, i))
		nome = e.execute("Select ifnull(max(UtilizadorNome),?) from ItinerarioLeituras Where Utilizador=?", (u, u)).fetchone()[0]
		e.execute("Delete from ItinerarioLeituras Where Utilizador=?", (u,))
		e.executemany("Insert into ItinerarioLeituras (Utilizador, UtilizadorNome, Identificador, Ordem) values (?,?,?,?)", [(u, nome, i, o) for i, o in rota])
	e.close()
	return "ok"


def vers(v):
	return [int(x) for x in re.findall(r"\d+", v or "")]


def GetAppUpdate(a):
	d, pre, best = os.path.join(DATA, "apps"), a["apppackage"] + "_", None
	for fn in os.listdir(d) if os.path.isdir(d) else []:
		v = fn[len(pre):-4]
		if fn.startswith(pre) and fn.endswith(".apk") and vers(v) > vers(a["appversion"]) and (best is None or vers(v) > vers(best[0])):
			best = (v, fn)
	return "%s|apps/%s|%d" % (best[0], best[1], os.path.getsize(os.path.join(d, best[1]))) if best else ""


METHODS = {
	"Teste": lambda a: "ok",
	"CheckReg": lambda a: "exp_Dispositivo não registado no servidor de licenças.",
	"CheckPassword": lambda a: "ok" if a.get("uid") else "exp_Utilizador ou palavra-passe inválidos.",
	"GetFileSize": lambda a: str(os.path.getsize(find(a["db_filename"]))),
	"SQLToSQLite_AGLeitura": SQLToSQLite_AGLeitura, "CheckFile_New": CheckFile_New, "GetFileChunk_New": GetFileChunk_New,
	"KillFile": KillFile, "DeviceTOSQL_AGLeitura": DeviceTOSQL_AGLeitura, "GetAppUpdate": GetAppUpdate,
}


def local(tag):
	return tag.rsplit("}", 1)[-1]


class Handler(BaseHTTPRequestHandler):
	def do_POST(self):
		code, env = 200, '<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>%s</s:Body></s:Envelope>'
		try:
			root = ET.fromstring(self.rfile.read(int(self.headers.get("Content-Length", 0))))
			m = next(iter(next(x for x in root if local(x.tag) == "Body")))
			name = local(m.tag)
			a = {local(p.tag): None if any(local(k) == "nil" and v == "true" for k, v in p.attrib.items()) else p.text or "" for p in m}
			f = METHODS.get(name) or (lambda a: "-1" if name.startswith("WELIC_") else None)
			try:
				r = f(a)
			except Exception as x:
				r = "exp_%s" % x
			if r is None:
				raise Exception("Método desconhecido: %s" % name)
			body = '<%sResponse xmlns="http://tempuri.org/"><%sResult>%s</%sResult></%sResponse>' % (name, name, escape(r), name, name)
		except Exception as x:
			code, body = 500, "<s:Fault><faultcode>s:Server</faultcode><faultstring>%s</faultstring></s:Fault>" % escape(str(x))
		data = (env % body).encode("utf-8")
		self.send_response(code)
		self.send_header("Content-Type", "text/xml; charset=utf-8")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def log_message(self, *args):
		pass


os.makedirs(FILES, exist_ok=True)
srv = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
print("ready", flush=True)
srv.serve_forever()
