/*
 * Stand-in for Google Play services' GoogleApiClient: the connection of one signed-in local
 * player. Games.Achievements keeps that player's achievements under it.
 */
package com.google.android.gms.common.api;

/**
 * Unlike the real class, which is abstract, this one has no members.
 */
public class GoogleApiClient {
}
