/*
 * Builds a dependency container from the common container and registers factories for the
 * encryption chain. Each factory receives the container and resolves its own dependencies through
 * inject. Resolving a TripEncrypter therefore pulls in a MessageEncrypter, which in turn pulls in
 * the symmetric and asymmetric encrypters. Registrations are keyed by the interface's name, taken
 * from key.
 */
package com.melriro.mobile.android.tripdetection

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.common

private val _tripDetection = Container(Container.common).also {
    it.injections[key<AsymmetricEncrypter>()] = { _, _ ->
        RSAEncrypter("B1894B9C2F5BA114837C6E26F36F4DFBDDF0C05E026017045A42752359C4A23C50565C42B40049A82E8999956D23198D6C9F565E49C903BD127A9A36ECFD80EC19D112741632D21B3918D278EA14E1EE44C9C61988661728DDF2C318F81EE67211B0CD036384CE913617564FA0220B0836C80C4F9E5DDEE33B87AAAE5353DECBD6393322D30EA9076DF5C9F7B1C20B92F442ECAD5B0316938D36AD256CFA170027F14A2B169056B88E6AE31848DA8756BD1306AA60FF55FD6FCE2C8CA4A7159E3ED60DA142E2D9A06F927CB4A2CE0A486451C766F4F74F5DBE018579213E71830E0D24BA38018882E427E65389B4435FAAF5CB2B16BB2436F444171013F92DE3", "65537")
    }

    it.injections[key<SymmetricBlockEncrypter>()] = { _, _ ->
        AESEncrypter()
    }

    // Wires the two encrypters registered above, so changing either registration changes what
    // CryptripEncrypter is built with.
    it.injections[key<MessageEncrypter>()] = { c, _ ->
        val dataEncrypter: SymmetricBlockEncrypter = c.inject()
        val keyEncrypter: AsymmetricEncrypter = c.inject()
        CryptripEncrypter(dataEncrypter, keyEncrypter)
    }

    it.injections[key<TripEncrypter>()] = { c, _ ->
        val messageEncrypter: MessageEncrypter = c.inject()
        ThreadedTripEncrypter(messageEncrypter)
    }
}

/**
 * Returns the single container created when this file is first loaded, so every access sees the
 * same registrations.
 */
val Container.Companion.tripDetection: Container get() = _tripDetection

/** Injection key: the class's canonical name, or its string form when it has none. */
private inline fun <reified T> key(): String =
    T::class.java.canonicalName ?: T::class.java.toString()
