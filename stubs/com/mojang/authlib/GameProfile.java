// Stand-in for authlib's GameProfile (not Mojang's code): a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
