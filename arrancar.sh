#!/usr/bin/env bash
# Arranca Keycloak 26.5.6 (modo desarrollo) con el plug-in TEMIS GRUPOS en providers/ y, en lugar
# del Oracle de TEMIS, la base de datos de prueba stubs/temis.sql cargada en un fichero H2 nuevo.
# Ajustes: KC_PUERTO (8080), KC_ADMIN y KC_ADMIN_PASSWORD (admin/admin), TEMIS_URL (el fichero H2).
set -euo pipefail
cd "$(dirname "$0")"
KC=target/keycloak-26.5.6
[ -f target/temis-grupos-1.0.0.jar ] || mvn -B -q package -DskipTests
if [ ! -d "$KC" ]; then
	mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:26.5.6:zip -DoutputDirectory=target
	(cd target && jar xf keycloak-quarkus-dist-26.5.6.zip) && chmod +x "$KC"/bin/*.sh
fi
cp target/temis-grupos-1.0.0.jar "$KC/providers/"
rm -rf "$KC/data" target/temis.mv.db
java -cp "$KC/lib/lib/main/com.h2database.h2-2.3.230.jar" org.h2.tools.RunScript \
	-url "jdbc:h2:file:$PWD/target/temis" -user usuario_bd -password CHANGE_ME -script stubs/temis.sql
export KC_BOOTSTRAP_ADMIN_USERNAME="${KC_ADMIN:-admin}" KC_BOOTSTRAP_ADMIN_PASSWORD="${KC_ADMIN_PASSWORD:-admin}"
export JAVA_OPTS_APPEND="-Dtemis.url=${TEMIS_URL:-jdbc:h2:file:$PWD/target/temis}"
exec "$KC/bin/kc.sh" start-dev --http-port="${KC_PUERTO:-8080}"
