#!/bin/bash
# Test data for X509LoginTest, made in the directory $1 with openssl: a CA, a server certificate for
# localhost, client certificates alice and bob (revoked in the CA's CRL), as PEM, PKCS12 and DER CRL.
set -euo pipefail
cd "$1"
cat > ca.cnf <<CNF
[ ca ]
default_ca = ca
[ ca ]
dir = .
database = index.txt
new_certs_dir = .
certificate = ca.pem
private_key = ca.key
serial = serial
crlnumber = crlnumber
default_md = sha256
default_days = 30
default_crl_days = 1
policy = any
[ any ]
commonName = supplied
organizationName = optional
CNF
touch index.txt; echo 1000 > serial; echo 01 > crlnumber
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 30 -subj "/O=Example/CN=Example Test CA" 2>/dev/null
for u in alice bob; do
	openssl req -newkey rsa:2048 -nodes -keyout $u.key -out $u.csr -subj "/O=Example/CN=$u" 2>/dev/null
	openssl ca -batch -config ca.cnf -in $u.csr -out $u.pem -notext 2>/dev/null
	openssl pkcs12 -export -in $u.pem -inkey $u.key -out $u.p12 -passout pass:changeit
done
openssl ca -config ca.cnf -revoke bob.pem 2>/dev/null
openssl ca -config ca.cnf -gencrl -out ca.crl.pem 2>/dev/null
openssl crl -in ca.crl.pem -outform DER -out ca.crl
openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=localhost" 2>/dev/null
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -set_serial 7 -days 30 -out server.pem 2>/dev/null
openssl pkcs12 -export -in server.pem -inkey server.key -out server.p12 -passout pass:changeit
keytool -importcert -noprompt -alias ca -file ca.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit >/dev/null
