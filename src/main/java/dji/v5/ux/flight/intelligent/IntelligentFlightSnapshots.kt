/*
 * Builds new DJI intelligent-flight model objects from existing ones, field by field. Controllers
 * hand these copies to the SDK, so later changes to the caller's object do not reach the command
 * already sent. Nested objects get fresh instances through the same helpers: rect and location for
 * geometry, autoTarget for sensing targets. Only the fields listed in each method are carried
 * over; any others keep the values the no-argument constructor gives them. Null nested values stay
 * null, except auto-sensing targets, as noted there.
 */
package dji.v5.ux.flight.intelligent

import dji.sdk.keyvalue.value.common.DoubleRect
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.manager.intelligent.AutoParsingMask
import dji.v5.manager.intelligent.AutoSensingInfo
import dji.v5.manager.intelligent.AutoSensingTarget
import dji.v5.manager.intelligent.IntelligentFlightInfo
import dji.v5.manager.intelligent.IntelligentModel
import dji.v5.manager.intelligent.flyto.FlyToInfo
import dji.v5.manager.intelligent.flyto.FlyToTarget
import dji.v5.manager.intelligent.poi.POICapability
import dji.v5.manager.intelligent.poi.POIInfo
import dji.v5.manager.intelligent.poi.POITarget
import dji.v5.manager.intelligent.smarttrack.SmartTrackInfo
import dji.v5.manager.intelligent.smarttrack.SmartTrackTarget
import dji.v5.manager.intelligent.spotlight.SpotLightInfo
import dji.v5.manager.intelligent.spotlight.SpotLightTarget

/** Defensive copies of DJI intelligent-flight models. */
object IntelligentFlightSnapshots {

    /**
     * Copies the four numbers one to one, for example x=0.1, y=0.2, width=0.3, height=0.4 gives an
     * equal but separate rect.
     */
    fun rect(source: DoubleRect) = DoubleRect(source.x, source.y, source.width, source.height)

    fun location(source: LocationCoordinate3D) = LocationCoordinate3D(source.latitude, source.longitude, source.altitude)

    fun flight(source: IntelligentFlightInfo) = IntelligentFlightInfo().apply {
        // toList makes a new list, so adding or removing entries on the source list does not
        // change the copy; a null list stays null.
        supportedMissions = source.supportedMissions?.toList()
        runningMission = source.runningMission
        isAutoSensingEnabled = source.isAutoSensingEnabled
    }

    fun autoSensing(source: AutoSensingInfo) = AutoSensingInfo().apply {
        isAutoSensingEnable = source.isAutoSensingEnable
        // A null target list becomes an empty list rather than null, so readers of the copy can
        // iterate it without a null check.
        targets = source.targets?.map(::autoTarget) ?: emptyList()
        // When the source has no mask, this block is skipped and the copy keeps the constructor's
        // default parsingMask.
        source.parsingMask?.let { parsingMask ->
            this.parsingMask = AutoParsingMask().apply {
                // Each inner array is copied with copyOf, so writing into a row of the copy does
                // not change the source mask.
                maskID = parsingMask.maskID.map { it.copyOf() }.toTypedArray()
                // toMap builds a new map with the same keys and values.
                labelMap = parsingMask.labelMap.toMap()
            }
        }
    }

    fun autoTarget(source: AutoSensingTarget) = AutoSensingTarget().apply {
        targetType = source.targetType
        targetIndex = source.targetIndex
        // The bounding rect gets its own copy through rect above; a null rect stays null.
        rect = source.rect?.let(IntelligentFlightSnapshots::rect)
        label = source.label
    }

    /**
     * Carries over only these eight identity, validity and signing fields.
     */
    fun model(source: IntelligentModel) = IntelligentModel().apply {
        modelIndex = source.modelIndex
        modelUuid = source.modelUuid
        isExpired = source.isExpired
        isValid = source.isValid
        signedUtc = source.signedUtc
        expiredUtc = source.expiredUtc
        signedVersion = source.signedVersion
        signedName = source.signedName
    }

    fun poi(source: POIInfo) = POIInfo().apply {
        isRunning = source.isRunning
        radius = source.radius
        curSpeed = source.curSpeed
        targetSpeed = source.targetSpeed
        maxSpeed = source.maxSpeed
        isRollStick = source.isRollStick
        isGimbalPitchLocked = source.isGimbalPitchLocked
        surroundState = source.surroundState
        exitStatus = source.exitStatus
    }

    fun poiTarget(source: POITarget) = POITarget().apply {
        index = source.index
        // The location is rebuilt through location, so latitude, longitude and altitude are
        // carried over in a separate object.
        targetLocation = source.targetLocation?.let(::location)
    }

    fun poiCapability(source: POICapability) = POICapability().apply {
        // A new list of the supported target types, or null when the source has none.
        supportedTargetTypes = source.supportedTargetTypes?.toList()
    }

    fun flyTo(source: FlyToInfo) = FlyToInfo().apply {
        exitReason = source.exitReason
        flyToMode = source.flyToMode
        flyToHeight = source.flyToHeight
        state = source.state
    }

    fun flyToTarget(source: FlyToTarget) = FlyToTarget().apply {
        // As with POI targets, the destination coordinate is rebuilt rather than shared with the
        // caller.
        targetLocation = source.targetLocation?.let(::location)
        maxSpeed = source.maxSpeed
        securityTakeoffHeight = source.securityTakeoffHeight
    }

    fun spotlight(source: SpotLightInfo) = SpotLightInfo().apply {
        state = source.state
        mode = source.mode
        isHandlingCommand = source.isHandlingCommand
        isControllingDrone = source.isControllingDrone
        isControllingPayload0 = source.isControllingPayload0
        isControllingPayload1 = source.isControllingPayload1
        isControllingPayload2 = source.isControllingPayload2
        maxEquivalentFocalLength = source.maxEquivalentFocalLength
        minEquivalentFocalLength = source.minEquivalentFocalLength
        desiredCircleRadius = source.desiredCircleRadius
        maxCircleRadius = source.maxCircleRadius
        minCircleRadius = source.minCircleRadius
        desiredCircleVelocity = source.desiredCircleVelocity
        maxCircleVelocity = source.maxCircleVelocity
        stickCircleVelocity = source.stickCircleVelocity
        exitReason = source.exitReason
        surroundState = source.surroundState
        isRollStick = source.isRollStick
        isGimbalPitchLocked = source.isGimbalPitchLocked
    }

    /**
     * Both the geographic location and the on-screen rect are copied as new objects when present.
     */
    fun spotlightTarget(source: SpotLightTarget) = SpotLightTarget().apply {
        targetType = source.targetType
        targetIndex = source.targetIndex
        targetLocation = source.targetLocation?.let(::location)
        targetRect = source.targetRect?.let(::rect)
    }

    fun smartTrack(source: SmartTrackInfo) = SmartTrackInfo().apply {
        isRunning = source.isRunning
    }

    /**
     * Only the index is carried over.
     */
    fun smartTrackTarget(source: SmartTrackTarget) = SmartTrackTarget().apply {
        index = source.index
    }
}
