/*
 * Holds one user record that Gson builds from a user search, using the JSON keys given by the
 * annotations. The record can render itself as labeled text and lets callers pick memberships by
 * organization.
 */
package com.caltalor.search

import com.google.gson.annotations.SerializedName

data class FoundUser(
    @SerializedName("ID") val id: String,
    @SerializedName("Name") val name: String,
    @SerializedName("Email") val email: String,
    @SerializedName("Clubs") val clubs: List<String>,
    @SerializedName("Memberships") val memberships: List<Member>?
) {
    /**
     * Builds four labeled lines, and the lists use Kotlin's toString. A null memberships list
     * prints as "Memberships: null".
     */
    fun toFormattedString(): String {
        val firstname = "Firstname: $name"
        val email = "Email: $email"
        val clubs = "Clubs: $clubs"
        val memberships = "Memberships: $memberships"
        return "$firstname\n" +
                "$email\n" +
                "$clubs\n" +
                memberships
    }

    data class Member(
        @SerializedName("MemberID") val memberId: String,
        @SerializedName("ID") val id: String,
        @SerializedName("Org") val organization: String
    )

    /**
     * Drops empty organization names, and a null memberships list yields an empty array.
     */
    fun getOrganizationTitles(): Array<String> {
        return memberships?.filter { it.organization.isNotEmpty() }?.map { it.organization }?.toTypedArray()
            ?: arrayOf()
    }

    fun getOrganizationByName(name: String): Member? {
        return memberships?.firstOrNull { it.organization == name }
    }
}
