/*
 * Describes one restriction as two packed bytes plus the id of a from-edge and optional via-edge
 * ids looked up in an EdgeStore. The constructor checks a third value against the kind held in
 * bits 4 to 6 of typeInfo, then stores the ids only. resolve must succeed before getNode and
 * getViaNodes return handles; both answer null until then. toString spells out the kind, its
 * placement and the vehicle classes from the bit fields.
 */
package unnamed;

public final class RoadRestriction {
    public RoadRestriction(final byte typeInfo, final byte accessInfo, final int info3, final long fromNodeId, final long[] viaNodeIds, final boolean complete)
            throws IllegalArgumentException {
        // A negative byte is first mapped to its unsigned value, 128 to 255; bits 4 to 6 then give
        // the kind 0 to 7, and kind 4 has no check. info3 is only validated, never stored.
        switch (((typeInfo < 0) ? ((typeInfo & 0x7F) | 0x80) : typeInfo) >> 4 & 0x7) {
            case 0: {
                // Kind 0 rejects info3 whose two low bits are both set or whose bits 2 and 3 are
                // both set, e.g. 3 or 12.
                if ((info3 & 0xC) == 0xC || (info3 & 0x3) == 0x3) {
                    throw new IllegalArgumentException("Invalid info3 for turning restriction.");
                }
                break;
            }
            case 1: {
                if (info3 < 0 || info3 > 2) {
                    throw new IllegalArgumentException("Invalid info3 for direction of travel.");
                }
                break;
            }
            case 2: {
                if (info3 < 0 || info3 > 1) {
                    throw new IllegalArgumentException("Invalid info3 for access restriction.");
                }
                break;
            }
            case 3: {
                if (info3 < 0) {
                    throw new IllegalArgumentException("Invalid info3 for toll booth.");
                }
                break;
            }
            case 5: {
                if (info3 < 0 || info3 > 2) {
                    throw new IllegalArgumentException("Invalid info3 for construction status.");
                }
                break;
            }
            case 6: {
                if (info3 < 0 || info3 > 3) {
                    throw new IllegalArgumentException("Invalid info3 for gates.");
                }
                break;
            }
            case 7: {
                if (info3 < 0) {
                    throw new IllegalArgumentException("Invalid info3 for carpool.");
                }
                break;
            }
        }
        this.typeInfo = typeInfo;
        this.accessInfo = accessInfo;
        this.fromNodeId = fromNodeId;
        // fromNode and the viaNodes slots start null and are filled by resolve.
        this.fromNode = null;
        if (viaNodeIds == null) {
            this.viaNodeIds = null;
            this.viaNodes = null;
        }
        else {
            this.viaNodeIds = viaNodeIds;
            this.viaNodes = new EdgeHandle[this.viaNodeIds.length];
            for (int i = 0; i < this.viaNodes.length; ++i) {
                this.viaNodes[i] = null;
            }
        }
        this.complete = complete;
    }

    public final EdgeHandle getNode() {
        if (!this.resolved) {
            return null;
        }
        return this.fromNode;
    }

    public final EdgeHandle[] getViaNodes() {
        if (!this.resolved || this.viaNodes == null) {
            return null;
        }
        return this.viaNodes;
    }

    public final int getInfoType() {
        // The signed shift sign-extends, but masking with 0x7 keeps bits 4 to 6, matching the
        // unsigned form used elsewhere.
        return this.typeInfo >> 4 & 0x7;
    }

    public final String toString() {
        String s;
        int n = (this.typeInfo < 0) ? ((this.typeInfo & 0x7F) | 0x80) : this.typeInfo;
        switch (n >> 4 & 0x7) {
            case 0: {
                s = "turning restriction";
                break;
            }
            case 1: {
                s = "direction of travel";
                break;
            }
            case 2: {
                s = "access restriction";
                break;
            }
            case 3: {
                s = "toll";
                break;
            }
            case 4: {
                s = "special explication";
                break;
            }
            case 5: {
                s = "construction status";
                break;
            }
            case 6: {
                s = "gates";
                break;
            }
            default: {
                s = "carpool";
                break;
            }
        }
        // Bits 2 and 3 choose where it applies; 0 adds nothing.
        final byte b = (byte)(n >> 2 & 0x3);
        switch (b) {
            case 1: {
                s = s + " on whole segment";
                break;
            }
            case 2: {
                s = s + " on start node";
                break;
            }
            case 3: {
                s = s + " on end node";
                break;
            }
            default: {
                break;
            }
        }
        // fromNode is printed whenever set, even if a later via lookup left the restriction
        // unresolved.
        if (this.fromNode != null) {
            s = s + " to #" + this.fromNode.edgeIndex;
        }
        s = s + " for ";
        // Bits 1 and 0 of typeInfo and all eight bits of accessInfo each add one vehicle class
        // with a trailing comma, so the text ends in ", " or, when none is set, in " for ".
        // Example: typeInfo 0x16 with accessInfo 0 gives "direction of travel on whole segment for
        // cars, ".
        if ((n & 0x2) != 0x0) {
            s = s + "cars, ";
        }
        if ((n & 0x1) != 0x0) {
            s = s + "buses, ";
        }
        n = ((this.accessInfo < 0) ? ((this.accessInfo & 0x7F) | 0x80) : this.accessInfo);
        if ((n & 0x80) != 0x0) {
            s = s + "taxis, ";
        }
        if ((n & 0x40) != 0x0) {
            s = s + "carpools, ";
        }
        if ((n & 0x20) != 0x0) {
            s = s + "pedestrians, ";
        }
        if ((n & 0x10) != 0x0) {
            s = s + "bicycles, ";
        }
        if ((n & 0x8) != 0x0) {
            s = s + "trucks, ";
        }
        if ((n & 0x4) != 0x0) {
            s = s + "through traffic, ";
        }
        if ((n & 0x2) != 0x0) {
            s = s + "deliveries, ";
        }
        if ((n & 0x1) != 0x0) {
            s += "emergency vehicles, ";
        }
        return s;
    }

    public final boolean resolve(final EdgeStore edgeStore) {
        // Once resolved, later calls return true without looking anything up.
        if (this.resolved) {
            return true;
        }
        // A from id of -1 counts as resolved with no handles, so getNode still returns null
        // afterwards.
        if (this.fromNodeId == -1L) {
            this.resolved = true;
            return true;
        }
        // Handles found on an earlier call are kept, so a retry looks up only the ids still
        // missing; each handle is bound to the store that found it.
        if (this.fromNode == null) {
            final int index = edgeStore.indexOfEdgeId(this.fromNodeId);
            if (index == -1) {
                return false;
            }
            this.fromNode = new EdgeHandle(edgeStore, index);
        }
        if (this.viaNodeIds != null) {
            for (int i = 0; i < this.viaNodeIds.length; ++i) {
                if (this.viaNodes[i] == null) {
                    final int index2 = edgeStore.indexOfEdgeId(this.viaNodeIds[i]);
                    // Any unknown id stops here with false and leaves resolved unset, though
                    // handles already made stay in place.
                    if (index2 == -1) {
                        return false;
                    }
                    this.viaNodes[i] = new EdgeHandle(edgeStore, index2);
                }
            }
        }
        this.resolved = true;
        return true;
    }

    private EdgeHandle fromNode;
    private EdgeHandle[] viaNodes;
    private long fromNodeId;
    private long[] viaNodeIds;
    private byte typeInfo;
    private byte accessInfo;
    /**
     * Stored from the constructor and not read by this class.
     */
    public boolean complete;
    private boolean resolved;
}
