/*
 * Serves Keycloak users from the user list held by the provider factory registered under this
 * component's provider id, answering lookups by id, username and email, and checking passwords.
 * Each lookup fetches the factory from the session factory and scans its users list in order,
 * taking the first match, so the provider keeps no user state of its own. Found users are wrapped
 * in TemisUserAdapter, which exposes their fields as profile data and attributes, and resolves
 * their group ids through the realm's group store. Ids coming from Keycloak are in StorageId form
 * and are reduced to the username before the search.
 */
package com.ejemplo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.credential.UserCredentialManager;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.SubjectCredentialManager;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.adapter.AbstractUserAdapter;
import org.keycloak.storage.user.UserLookupProvider;

//Sirve a Keycloak, de solo lectura, los usuarios de TEMIS que ha cargado la factoria
public class TemisGroup1UserStorageProvider implements UserStorageProvider, UserLookupProvider, CredentialInputValidator {
	protected KeycloakSession session;
	protected ComponentModel model;

	public TemisGroup1UserStorageProvider(KeycloakSession session, ComponentModel model) {
		this.session = session;
		this.model = model;
	}

	//Los usuarios estan en la factoria que mantiene Keycloak
	private TemisUser buscarUsuario(Predicate<TemisUser> filtro) {
		// The factory outlives sessions, so all provider instances read the same users list; the
		// cast requires the registered factory to be of this class.
		TemisGroup1UserStorageProviderFactory factory = (TemisGroup1UserStorageProviderFactory) session.getKeycloakSessionFactory()
				.getProviderFactory(UserStorageProvider.class, model.getProviderId());
		// Returns null when nothing matches; with several matches, list order decides which one
		// wins.
		return factory.users.stream().filter(filtro).findFirst().orElse(null);
	}

	private TemisUser buscarPorUsername(String username) {
		// Case-insensitive, so "JGarcia" and "jgarcia" find the same user.
		return buscarUsuario(u -> u.getUsername().equalsIgnoreCase(username));
	}

	private UserModel adaptar(RealmModel realm, TemisUser user) {
		// Null passes through, so an unknown user makes the lookup methods return null, meaning
		// not found.
		return user == null ? null : new TemisUserAdapter(session, realm, model, user);
	}

	@Override
	public UserModel getUserById(RealmModel realm, String id) {
		// Ids look like f:<componentId>:<externalId> and the external part is the username, so
		// "f:abc:jgarcia" looks up "jgarcia".
		return getUserByUsername(realm, new StorageId(id).getExternalId());
	}

	@Override
	public UserModel getUserByUsername(RealmModel realm, String username) {
		return adaptar(realm, buscarPorUsername(username));
	}

	@Override
	public UserModel getUserByEmail(RealmModel realm, String email) {
		// equalsIgnoreCase is called on the argument, so users whose email is null simply don't
		// match.
		return adaptar(realm, buscarUsuario(u -> email.equalsIgnoreCase(u.getEmail())));
	}

	@Override
	public boolean supportsCredentialType(String credentialType) {
		return PasswordCredentialModel.TYPE.equals(credentialType);
	}

	@Override
	public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
		// Every user is reported as having a password, with no per-user check.
		return supportsCredentialType(credentialType);
	}

	@Override
	public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
		if (!supportsCredentialType(input.getType())) {
			return false;
		}
		// The user is fetched again by username rather than taken from the adapter, so the
		// password comes from the factory's current list.
		TemisUser temisUser = buscarPorUsername(user.getUsername());
		//Comparacion en tiempo constante
		return temisUser != null && MessageDigest.isEqual(temisUser.getPassword().getBytes(StandardCharsets.UTF_8), input.getChallengeResponse().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
	}

	//Usuario de solo lectura: nombre, email, DNI y telefono como atributos, y los grupos de TEMIS
	private static class TemisUserAdapter extends AbstractUserAdapter {
		/**
		 * Reference to the same object the factory list holds.
		 */
		private final TemisUser user;

		TemisUserAdapter(KeycloakSession session, RealmModel realm, ComponentModel model, TemisUser user) {
			super(session, realm, model);
			this.user = user;
		}

		@Override
		public String getUsername() {
			return user.getUsername();
		}

		@Override
		public String getEmail() {
			return user.getEmail();
		}

		@Override
		public String getFirstName() {
			return user.getNombre();
		}

		@Override
		public String getLastName() {
			return user.getApellidos();
		}

		@Override
		public SubjectCredentialManager credentialManager() {
			// A new manager is built on each call, bound to this adapter.
			return new UserCredentialManager(session, realm, this);
		}

		@Override
		public Map<String, List<String>> getAttributes() {
			// Rebuilt on every call, so getAttribute and getFirstAttribute always read the current
			// field values; each key holds exactly one value.
			MultivaluedHashMap<String, String> atributos = new MultivaluedHashMap<>();
			atributos.add(USERNAME, user.getUsername());
			atributos.add(EMAIL, user.getEmail());
			atributos.add(FIRST_NAME, user.getNombre());
			atributos.add(LAST_NAME, user.getApellidos());
			atributos.add("DNI", user.getDni());
			atributos.add("TELEFONO", user.getTelefono());
			return atributos;
		}

		@Override
		public String getFirstAttribute(String name) {
			List<String> valores = getAttribute(name);
			// An empty list means an unknown name, which gives null.
			return valores.isEmpty() ? null : valores.get(0);
		}

		@Override
		public List<String> getAttribute(String name) {
			// Unknown names give an empty list rather than null.
			return getAttributes().getOrDefault(name, Collections.emptyList());
		}

		@Override
		protected Set<GroupModel> getGroupsInternal() {
			// Each stored id is looked up in the realm's group store; repeated ids collapse into
			// one entry in the set.
			return user.getGroups().stream().map(id -> session.groups().getGroupById(realm, id)).collect(Collectors.toSet());
		}
	}
}
