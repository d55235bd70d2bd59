"""Shared start of the stand-ins in stubs/: serves a request handler over HTTPS.

Both stand-ins take the same arguments: ADDRESS PORT CERT KEY.
"""
import ssl
import sys
from http.server import ThreadingHTTPServer


def serve(handler):
    address, port, cert, key = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4]
    server = ThreadingHTTPServer((address, port), handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
