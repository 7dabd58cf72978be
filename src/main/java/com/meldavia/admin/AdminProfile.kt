/*
 * Carries the email, role and edit flag that AdminClient.profile parses.
 */
package com.meldavia.admin

data class AdminProfile(val email: String, val role: String, val canEdit: Boolean)
