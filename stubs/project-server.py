#!/usr/bin/env python3
"""Stand-in for a BOINC project's web server, on 127.0.0.1, for the attach job.

Answers <project>/lookup_account.php?email_addr=..&passwd_hash=.. the way a project does: the
authenticator of an account it holds when passwd_hash is md5(password + email), error -206 for a
wrong password, error -136 for an unknown email. Anything else is 404.
    project-server.py PORT
"""
import hashlib
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# The accounts every project here holds: email -> password.
ACCOUNTS = {"tester@example.com": "secret"}


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


def error(number, message):
    return f"<error>\n<error_num>{number}</error_num>\n<error_msg>{message}</error_msg>\n</error>\n"


def lookup(project, query):
    email = query.get("email_addr", [""])[0].lower()
    password = ACCOUNTS.get(email)
    if password is None:
        return error(-136, "No account found")
    if query.get("passwd_hash", [""])[0] != md5(password + email):
        return error(-206, "Invalid password")
    # An account's authenticator is fixed per project and account.
    return f"<account_out>\n<authenticator>{md5(project + email)}</authenticator>\n</account_out>\n"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        project, _, page = url.path.strip("/").rpartition("/")
        if page != "lookup_account.php" or not project:
            self.send_error(404)
            return
        body = lookup(project, parse_qs(url.query)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/xml")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
