package com.norsatia.android.sensors

import android.content.Context

import com.norsatia.android.log.Log
import com.norsatia.android.provider.Recordable
import com.norsatia.android.sensors.mobile.PhoneHardwareAccelerometerProvider
import com.norsatia.android.sensors.mobile.PhoneHardwareGravityProvider
import com.norsatia.android.sensors.mobile.PhoneHardwareGyroscopeProvider
import com.norsatia.android.sensors.mobile.PhoneHardwareLinearAccelerationProvider
import com.norsatia.android.sensors.mobile.PhoneHardwareMagneticFieldProvider
import com.norsatia.android.sensors.mobile.PhoneHardwareSensorProvider

/** Static functions to manage the sensor providers used for producing sensor data

 */
object SensorProviderManager {

    private val TAG = SensorProviderManager::class.java.simpleName

    /**
     * All collections of sensors are tracked within this list
     *
     */
    private val sensorProviders: MutableList<SensorProvider> = ArrayList()

    /**
     * Get the default [AccelerometerProvider] for gathering sensor [SensorEntry] from
     * [SensorSource.PHONE_ACCELEROMETER]
     *
     * @return The default [AccelerometerProvider] provider
     */
    var defaultAccelerometerProvider: AccelerometerProvider = PhoneHardwareAccelerometerProvider()
        /**
         * This initial instance is never put in sensorProviders, so getAccelerometerProvider finds
         * nothing until a default is set through setDefaultAccelerometerProvider. The other four
         * defaults below behave the same way.
         */
        private set
    internal var accelerometerRecordRate = 1

    var defaultGyroscopeProvider: GyroscopeProvider = PhoneHardwareGyroscopeProvider()
        private set
    internal var gyroscopeRecordRate = 1

    var defaultGravityProvider: GravityProvider = PhoneHardwareGravityProvider()
        private set
    internal var gravityRecordRate = 1

    var defaultLinearAccelerationProvider: LinearAccelerationProvider = PhoneHardwareLinearAccelerationProvider()
        private set
    internal var linearAccelerationRecordRate = 1

    var defaultMagneticFieldProvider: MagneticFieldProvider = PhoneHardwareMagneticFieldProvider()
        private set
    internal var magneticFieldRecordRate = 1

    /*
----------------------------------------------------------------------
Initialization
----------------------------------------------------------------------
*/
    /**
     * Initialize all the default providers which will be used when not specified
     *
     */
    fun initializeDefaultProviders(context: Context): Boolean {
        // Hardware access must be set up before any phone provider is registered. If it fails,
        // nothing is registered and the defaults stay the unregistered instances from the
        // declarations.
        val initialized = PhoneHardwareSensorProvider.initializeSensorProvider(context)
        if (!initialized) {
            return initialized
        }
        // Each call builds fresh instances at the default rate of 1. addProvider keeps the first
        // provider per type and source, so a repeated call replaces the default fields but not the
        // list entries that the source lookups return.
        setDefaultAccelerometerProvider(PhoneHardwareAccelerometerProvider())
        setDefaultGyroscopeProvider(PhoneHardwareGyroscopeProvider())
        setDefaultGravityProvider(PhoneHardwareGravityProvider())
        setDefaultLinearAccelerationProvider(PhoneHardwareLinearAccelerationProvider())
        setDefaultMagneticFieldProvider(PhoneHardwareMagneticFieldProvider())
        return initialized
    }

    /*
ACCESSORS AND MODIFIERS
*/
    /**
     * Add a [SensorProvider] to be managed
     *
     * @param provider The provider to be managed
     * @return true if the provider was added, false if there is already a provider with the same type and source
     */
    fun addProvider(provider: SensorProvider): Boolean {
        var added: Boolean
        // Make sure that there is no provider for the same source yet
        if (sensorProviders != null) {
            for (sensor in sensorProviders) {
                if (sensor.source == provider.source) {
                    break
                }
            }
            // Type and source are the uniqueness key. The first provider registered for a type and
            // source stays, and a later one with both the same is logged and rejected rather than
            // replacing it.
            val duplicate = sensorProviders
                    .firstOrNull { it.type == provider.type && it.source == provider.source }
            added = if (duplicate == null) {
                sensorProviders.add(provider)
                true
            } else {
                Log.e(TAG, "Provider already exists")
                false
            }
        } else {
            added = false
        }
        return added
    }

    /**
     * Set the default provider for all [SensorSource.PHONE_ACCELEROMETER] sensor providers
     *
     * @param provider The default [AccelerometerProvider] to be used when required
     * @param defaultFrequency The frequency at which data should be recorded by default
     * @see .addProvider
     */
    fun setDefaultAccelerometerProvider(provider: AccelerometerProvider, defaultFrequency: Int = 1) {
        // The default field is replaced even when addProvider rejects this provider for a
        // duplicate type and source. The rate is reset to defaultFrequency, overwriting any earlier
        // setAccelerometerRate.
        defaultAccelerometerProvider = provider
        accelerometerRecordRate = defaultFrequency
        addProvider(provider)
    }

    /**
     * Change the default frequency for all the [AccelerometerProvider] instances
     *
     * @param rate The new frequency to set as a default
     */
    fun setAccelerometerRate(rate: Int) {
        // Only the rate changes; the default provider and the registered list are left as they
        // are. The value is stored as given.
        accelerometerRecordRate = rate
    }
    /*
    ----------------------------------------------------------------------
    Getters and setters
    ----------------------------------------------------------------------
    */
    /**
     * Get the [AccelerometerProvider] which was specified in the given [SensorSource]
     *
     * @param source The sensor source from which data should be read
     * @return The accelerometer provider recording to the given source or null if no such mapping can be found
     */
    fun getAccelerometerProvider(source: String): AccelerometerProvider? {
        // 128 is the accelerometer provider type
        val provider = sensorProviders.firstOrNull { it.type == Recordable.ACC && it.source == source }
        // A match on type and source that is not an AccelerometerProvider yields null, the same as
        // no match at all.
        return if (provider is AccelerometerProvider) {
            provider
        } else null
    }

    /**
     * Set the default provider for all [SensorSource.PHONE_GYROSCOPE] sensor providers
     *
     * @param provider The default [GyroscopeProvider] to be used when required
     * @param defaultFrequency The frequency at which data should be recorded by default
     * @see .addProvider
     */

    fun setDefaultGyroscopeProvider(provider: GyroscopeProvider, defaultFrequency: Int = 1) {
        // The default field is replaced even if the list already holds a provider for this source.
        // The rate is reset to defaultFrequency, overwriting any earlier setGyroscopeRate.
        defaultGyroscopeProvider = provider
        gyroscopeRecordRate = defaultFrequency
        addProvider(provider)
    }

    /**
     * Change the default frequency for all the [SensorSource.PHONE_GYROSCOPE] instances
     *
     * @param rate The new frequency to set as a default
     */
    fun setGyroscopeRate(rate: Int) {
        gyroscopeRecordRate = rate
    }
    /*
----------------------------------------------------------------------
GETTERS AND SETTERS
----------------------------------------------------------------------
*/
    /**
     * Get the [GyroscopeProvider] which was specified in the given [SensorSource]
     *
     * @param source The sensor source from which data should be read
     * @return The gyroscope provider recording to the given source or null if no such mapping can be found
     */
    fun getGyroscopeProvider(source: String): GyroscopeProvider? {
        // 166 is the gyroscope provider type
        val provider = sensorProviders.firstOrNull { it.type == Recordable.GYRO && it.source == source }
        // A type and source match that is not a GyroscopeProvider is reported as null.
        return if (provider is GyroscopeProvider) {
            provider
        } else null
    }

    /**
     * Set the default provider for all [SensorSource.PHONE_GRAVITY] sensor providers
     *
     * @param provider The default [GravityProvider] to be used when required
     * @param defaultFrequency The frequency at which data should be recorded by default
     * @see .addProvider
     */
    fun setDefaultGravityProvider(provider: GravityProvider, defaultFrequency: Int = 1) {
        // The default field is replaced even if the list already holds a provider for this source.
        // The rate is reset to defaultFrequency, overwriting any earlier setGravityRate.
        defaultGravityProvider = provider
        gravityRecordRate = defaultFrequency
        addProvider(provider)
    }

    /**
     * Change the default frequency for all the [SensorSource.PHONE_GRAVITY] instances
     *
     * @param rate The new frequency to set as a default
     */
    fun setGravityRate(rate: Int) {
        gravityRecordRate = rate
    }
    /*
    ----------------------------------------------------------------------
    GETTERS AND SETTERS
    ----------------------------------------------------------------------
    */
    /**
     * Get the [GravityProvider] which was specified in the given [SensorSource]
     *
     * @param source The sensor source from which data should be read
     * @return The gravity provider recording to the given source or null if no such mapping can be found
     */
    fun getGravityProvider(source: String): GravityProvider? {
        // 848 is the gravity provider type
        val provider = sensorProviders.firstOrNull { it.type == Recordable.GRAVITY && it.source == source }
        // A type and source match that is not a GravityProvider is reported as null.
        return if (provider is GravityProvider) {
            provider
        } else null
    }

    /**
     * Set the default provider for all [SensorSource.PHONE_LINEAR_ACCELERATION] sensor providers
     *
     * @param provider The default [LinearAccelerationProvider] to be used when required
     * @param defaultFrequency The frequency at which data should be recorded by default
     * @see .addProvider
     */
    fun setDefaultLinearAccelerationProvider(provider: LinearAccelerationProvider, defaultFrequency: Int = 1) {
        // The default field is replaced even if the list already holds a provider for this source.
        // The rate is reset to defaultFrequency, overwriting any earlier
        // setLinearAccelerationRate.
        defaultLinearAccelerationProvider = provider
        linearAccelerationRecordRate = defaultFrequency
        addProvider(provider)
    }

    /**
     * Change the default frequency for all the [SensorSource.PHONE_LINEAR_ACCELERATION] instances
     *
     * @param rate The new frequency to set as a default
     */
    fun setLinearAccelerationRate(rate: Int) {
        linearAccelerationRecordRate = rate
    }
    /*
    ----------------------------------------------------------------------
    GETTERS AND SETTERS
    ----------------------------------------------------------------------
    */
    /**
     * Get the [LinearAccelerationProvider] which was specified in the given [SensorSource]
     *
     * @param source The sensor source from which data should be read
     * @return The linear acceleration provider recording to the given source or null if no such mapping can be found
     */
    fun getLinearAccelerationProvider(source: String): LinearAccelerationProvider? {
        // 129 is the linear acceleration provider type
        val provider = sensorProviders.firstOrNull {
            it.type == Recordable.ACC_USER && it.source == source
        }
        // A type and source match that is not a LinearAccelerationProvider is reported as null.
        return if (provider is LinearAccelerationProvider) {
            provider
        } else null
    }

    /**
     * Set the default provider for all [SensorSource.PHONE_MAGNETIC_FIELD] sensor providers
     *
     * @param provider The default [MagneticFieldProvider] to be used when required
     * @param defaultFrequency The frequency at which data should be recorded by default
     * @see .addProvider
     */
    fun setDefaultMagneticFieldProvider(provider: MagneticFieldProvider, defaultFrequency: Int = 1) {
        // The default field is replaced even if the list already holds a provider for this source.
        // The rate is reset to defaultFrequency, overwriting any earlier setMagneticFieldRate.
        defaultMagneticFieldProvider = provider
        magneticFieldRecordRate = defaultFrequency
        addProvider(provider)
    }

    /**
     * Change the default frequency for all the [SensorSource.PHONE_MAGNETIC_FIELD] instances
     *
     * @param rate The new frequency to set as a default
     */
    fun setMagneticFieldRate(rate: Int) {
        magneticFieldRecordRate = rate
    }
    /*
    ----------------------------------------------------------------------
    GETTERS AND SETTERS
    ----------------------------------------------------------------------
    */
    /**
     * Get the [MagneticFieldProvider] which was specified in the given [SensorSource]
     *
     * @param source The sensor source from which data should be read
     * @return The magnetic field provider recording to the given source or null if no such mapping can be found
     */
    fun getMagneticFieldProvider(source: String): MagneticFieldProvider? {
        // 150 is the magnetic field provider type
        val provider = sensorProviders.firstOrNull { it.type == Recordable.MAG && it.source == source }
        // A type and source match that is not a MagneticFieldProvider is reported as null.
        return if (provider is MagneticFieldProvider) {
            provider
        } else null
    }

}
