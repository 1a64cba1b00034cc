/*
 * Holds one user's profile fields, password and group ids as plain values; after construction,
 * only the group list can be replaced. The provider reads these values through the getters to
 * answer lookups and to build adapters.
 */
package com.ejemplo;

import java.util.List;

//Usuario de TEMIS tal como lo carga la factoria y lo sirve el proveedor
public class TemisUser {
	private String username;
	private String email;
	private String nombre;
	private String apellidos;
	private String password;
	private String dni;
	private String telefono;
	private List<String> groups;

	public TemisUser(String username, String email, String nombre, String apellidos, String password, String dni, String telefono, List<String> groups) {
		this.username = username;
		this.email = email;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.password = password;
		this.dni = dni;
		this.telefono = telefono;
		this.groups = groups;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public String getNombre() {
		return nombre;
	}

	public String getApellidos() {
		return apellidos;
	}

	public String getPassword() {
		return password;
	}

	public String getDni() {
		return dni;
	}

	public String getTelefono() {
		return telefono;
	}

	//IDs de los grupos de Keycloak del usuario
	public List<String> getGroups() {
		return groups;
	}

	/**
	 * Replaces the list reference, and adapters resolve groups from whatever list is set when they
	 * are asked.
	 */
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}
}
