/*
 * Integration test that starts a real Keycloak on a free port, creates a fresh realm, adds the
 * storage component by its provider id, then uses the admin client to check imported groups,
 * client roles, group role mappings and user login. Static fields carry state from one test to the
 * next: the process, base url, admin client, realm resource and created component id. The tests
 * rely on their @Order sequence, because test 2 creates the component that tests 3 to 5 inspect,
 * and test 5 needs its id.
 */
package com.ejemplo;

import static java.util.Map.entry;
import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.keycloak.admin.client.CreatedResponseUtil;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.resource.RealmResource;
import org.keycloak.admin.client.resource.UserResource;
import org.keycloak.representations.idm.ClientMappingsRepresentation;
import org.keycloak.representations.idm.ComponentRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;

//Prueba de integracion: arranca Keycloak una sola vez con arrancar.sh (TEMIS en stubs/temis.sql)
//y añade TEMIS GRUPOS a un reino nuevo, como haria un administrador
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TemisGruposIT {
	/**
	 * Receives all script output; test 1 reads it, and startup failures point to it.
	 */
	static final Path LOG = Path.of("target/keycloak-it.log");
	static Process keycloak;
	static String url;
	static Keycloak admin;
	static RealmResource realm;
	static String componente;

	@BeforeAll
	static void arrancarKeycloak() throws Exception {
		// Port 0 asks the OS for a free port; the socket is closed again before the script binds
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "http://localhost:" + socket.getLocalPort();
		}
		ProcessBuilder pb = new ProcessBuilder("./arrancar.sh").redirectErrorStream(true).redirectOutput(LOG.toFile());
		pb.environment().put("KC_PUERTO", url.substring(url.lastIndexOf(':') + 1));
		keycloak = pb.start();
		HttpClient http = HttpClient.newHttpClient();
		HttpRequest master = HttpRequest.newBuilder(URI.create(url + "/realms/master")).build();
		// Polls the master realm every 2 s for up to 300 tries, about 10 minutes; connection
		// errors are expected during startup, but a dead process fails the test at once.
		for (int i = 0; i < 300; i++) {
			try {
				if (http.send(master, HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
					break;
				}
			} catch (IOException e) {
				assertTrue(keycloak.isAlive(), "Keycloak no ha arrancado, ver " + LOG);
			}
			Thread.sleep(2000);
		}
		// Admin client logged in to the master realm; every admin call in the tests goes through
		// it.
		admin = Keycloak.getInstance(url, "master", "admin", "admin", "admin-cli");
		RealmRepresentation nuevo = new RealmRepresentation();
		nuevo.setRealm("temis");
		nuevo.setEnabled(true);
		// A new realm keeps the test apart from existing data; realm then points at it.
		admin.realms().create(nuevo);
		realm = admin.realm("temis");
	}

	@AfterAll
	static void pararKeycloak() throws Exception {
		if (admin != null) {
			admin.close();
		}
		// The script's child processes are destroyed before the script itself, so the server does
		// not outlive the shell; then waits up to 60 s for exit.
		ProcessHandle.of(keycloak.pid()).ifPresent(p -> {
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
		});
		keycloak.waitFor(60, TimeUnit.SECONDS);
	}

	//Cada alta de TEMIS GRUPOS en el reino llama a onCreate de la factoria
	static String anadirTemis() {
		ComponentRepresentation temis = new ComponentRepresentation();
		// nanoTime keeps names unique across calls; providerType is the interface name under which
		// Keycloak files user storage components.
		temis.setName("temis" + System.nanoTime());
		temis.setProviderId("TEMIS GRUPOS");
		temis.setProviderType("org.keycloak.storage.UserStorageProvider");
		// The response is closed by the try block; getCreatedId reads the new id from the Location
		// header of the 201 reply.
		try (Response r = realm.components().add(temis)) {
			return CreatedResponseUtil.getCreatedId(r);
		}
	}

	//id -> ruta de todos los grupos bajo los dados
	static Map<String, String> grupos(List<GroupRepresentation> lista) {
		// Depth first: each group's subgroups (first 100, full representation) are fetched and
		// merged, so every level appears, e.g. both /Almería and /Almería/Almería.
		Map<String, String> result = new HashMap<>();
		for (GroupRepresentation g : lista) {
			result.put(g.getId(), g.getPath());
			result.putAll(grupos(realm.groups().group(g.getId()).getSubGroups(0, 100, false)));
		}
		return result;
	}

	static String idCliente(String clientId) {
		// Takes the first match; if the client is missing, get(0) throws.
		return realm.clients().findByClientId(clientId).get(0).getId();
	}

	static Set<String> nombres(List<RoleRepresentation> roles) {
		// Names only, as a set, so order and duplicates don't matter.
		return roles.stream().map(RoleRepresentation::getName).collect(toSet());
	}

	@Test
	@Order(1)
	void arrancaYConectaConTemis() throws IOException {
		// Reads the whole log as text in the platform charset and looks for the connection
		// message.
		assertTrue(new String(Files.readAllBytes(LOG)).contains("Conectado"));
	}

	@Test
	@Order(2)
	void importaLasProvinciasConSusGrupos() {
		// Kept for test 5, which builds federated user ids from it.
		componente = anadirTemis();
		String almeria = "/Almería/Almería/Almería", nijar = "/Almería/Almería/Níjar", registro = almeria + "/Registro Civil";
		// Compares the exact id-to-path map, so any extra or missing group fails; the shared path
		// prefixes are built above.
		assertEquals(Map.ofEntries(
				entry("prov004", "/Almería"), entry("prov0011", "/Cádiz"), entry("prov0014", "/Córdoba"), entry("prov0018", "/Granada"),
				entry("prov0021", "/Huelva"), entry("prov0023", "/Jaén"), entry("prov0029", "/Málaga"), entry("prov0045", "/Toledo"),
				entry("prov0046", "/Valencia"), entry("prov0050", "/Zaragoza"),
				entry("p011", "/Almería/Almería"),
				entry("m021", almeria),
				entry("m021-t031", almeria + "/Juzgado"),
				entry("m021-t031-o041", almeria + "/Juzgado/Juzgado de Primera Instancia nº 1"),
				entry("m021-t031-o041-c051", almeria + "/Juzgado/Juzgado de Primera Instancia nº 1/Juez"),
				entry("m021-t031-o041-c052", almeria + "/Juzgado/Juzgado de Primera Instancia nº 1/Letrado"),
				entry("m021-t032", almeria + "/Fiscalía"),
				entry("m021-t032-o042", almeria + "/Fiscalía/Fiscalía Provincial"),
				entry("m021-t032-o042-c053", almeria + "/Fiscalía/Fiscalía Provincial/Fiscal"),
				entry("m021-t0312", registro),
				entry("m021-t0312-o0421", registro + "/Registro Civil de Almería"),
				entry("m021-t0312-o0421-c052", registro + "/Registro Civil de Almería/Letrado"),
				entry("m021-t0312-o0421-c053", registro + "/Registro Civil de Almería/Fiscal"),
				entry("m021-t0312-o0421-c0513", registro + "/Registro Civil de Almería/Gestor"),
				entry("m022", nijar),
				entry("m022-t031", nijar + "/Juzgado"),
				entry("m022-t031-o043", nijar + "/Juzgado/Juzgado de Paz de Níjar"),
				entry("m022-t031-o043-c051", nijar + "/Juzgado/Juzgado de Paz de Níjar/Juez"),
				entry("m022-t031-o043-c052", nijar + "/Juzgado/Juzgado de Paz de Níjar/Letrado")),
				grupos(realm.groups().groups()));
	}

	@Test
	@Order(3)
	void importaLasAplicacionesAlPasarDeNueveProvincias() {
		// Maps role name to description across both clients; a name present in both would keep the
		// later client's description.
		Map<String, String> roles = new HashMap<>();
		for (String app : List.of("EXPEDIENTES", "AGENDA")) {
			realm.clients().get(idCliente(app)).roles().list(false).forEach(r -> roles.put(r.getName(), r.getDescription()));
		}
		assertEquals(Map.of("EXP_CONSULTA", "Consulta de expedientes", "EXP_FIRMA", "Firma de expedientes",
				"AGE_GESTION", "Gestión de la agenda", "AGE_ADMIN", "Administración de la agenda"), roles);
	}

	@Test
	@Order(4)
	void asignaLosRolesALosGruposSegunTemis() {
		Map<String, Set<String>> rolesPorGrupo = new HashMap<>();
		for (String id : grupos(realm.groups().groups()).keySet()) {
			// getClientMappings is null for groups without client roles, so only groups that have
			// roles enter the map.
			Map<String, ClientMappingsRepresentation> mapeos = realm.groups().group(id).roles().getAll().getClientMappings();
			if (mapeos != null) {
				rolesPorGrupo.put(id, mapeos.values().stream().flatMap(m -> m.getMappings().stream()).map(RoleRepresentation::getName).collect(toSet()));
			}
		}
		assertEquals(Map.of(
				"prov004", Set.of("EXP_CONSULTA"),
				"m021-t031-o041-c051", Set.of("EXP_FIRMA", "AGE_ADMIN"),
				"m021-t031-o041-c052", Set.of("EXP_FIRMA"),
				"m021-t032-o042-c053", Set.of("AGE_GESTION"),
				"m022-t031-o043-c051", Set.of("EXP_FIRMA", "AGE_ADMIN"),
				"m022-t031-o043-c052", Set.of("EXP_FIRMA")), rolesPorGrupo);
	}

	@Test
	@Order(5)
	void sirveLosUsuariosDeTemisParaElLogin() {
		// Password-grant logins in the new realm: the right password yields a token, while a wrong
		// one makes the token request fail with 401.
		try (Keycloak juan = Keycloak.getInstance(url, "temis", "jgarcia", "clave1", "admin-cli");
				Keycloak mala = Keycloak.getInstance(url, "temis", "jgarcia", "mala", "admin-cli")) {
			assertNotNull(juan.tokenManager().getAccessTokenString());
			assertThrows(NotAuthorizedException.class, () -> mala.tokenManager().getAccessTokenString());
		}
		// Federated id in the form f:<componentId>:<username>, which the provider reduces to the
		// username.
		UserResource juan = realm.users().get("f:" + componente + ":jgarcia");
		assertEquals("jgarcia@temis.example", juan.toRepresentation().getEmail());
		assertEquals(Set.of("m021-t031-o041", "m021-t031-o041-c051", "m021-t032-o042", "m021-t032-o042-c053"),
				juan.groups().stream().map(GroupRepresentation::getId).collect(toSet()));
		// Effective roles include those inherited from parent groups: EXP_CONSULTA comes from
		// prov004, an ancestor of m021-t031-o041, and EXP_FIRMA comes from c051.
		assertEquals(Set.of("EXP_CONSULTA", "EXP_FIRMA"), nombres(juan.roles().clientLevel(idCliente("EXPEDIENTES")).listEffective()));
		// AGE_ADMIN comes through c051, and AGE_GESTION through the Fiscal group c053.
		assertEquals(Set.of("AGE_GESTION", "AGE_ADMIN"), nombres(juan.roles().clientLevel(idCliente("AGENDA")).listEffective()));
		// Expects an empty email for this user, not null.
		assertEquals("", realm.users().get("f:" + componente + ":mlopez").toRepresentation().getEmail());
		// Expects the lookup of this username to find no user.
		assertThrows(NotFoundException.class, () -> realm.users().get("f:" + componente + ":pbaja").toRepresentation());
	}
}
