package com.bridalor.nexachat;

/**
 * A final class with no members; only its implicit constructor exists.
 */
public final class CallActionReceiver$$ExternalSyntheticBackport0 {
}
