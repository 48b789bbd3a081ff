/*
 * Holds one progress record: count, offset and capacity counters, two alternative durations, three
 * points, three angles, a turn instruction and a route chain. Both constructors build a new
 * instance from each object they are given. Getters return fresh instances, and export methods
 * fill an object the caller supplies. remaining and scaled combine the counters with one of the
 * durations to give a proportional time, and update resizes capacity while keeping its gap to
 * count.
 */
package unnamed;

public final class ProgressSnapshot{
    /**
     * Public fields are assigned directly by both constructors; the String references are taken as
     * they are.
     */
    public boolean active;
    public String name;
    public String label;
    public String title;
    public String description;
    public int count;
    public int capacity;
    public int offset;
    /**
     * Read through select: baseValue when the flag is false, altValue when it is true.
     */
    private Duration baseValue;
    private Duration altValue;
    private GeoPoint range;
    private GeoPoint step;
    private GeoPoint end;
    /**
     * Built from ints in the main constructor but from Angle instances in the copy constructor.
     */
    private Angle firstChannel;
    private Angle secondChannel;
    private TurnInstruction config;
    private Angle thirdChannel;
    private RouteChain position;

    /**
     * Each object argument is wrapped in a new instance built from it, and the three int channels
     * each become a new Angle.
     */
    public ProgressSnapshot(final TurnInstruction config, final RouteChain position,
                     final int count, final int offset, final int capacity,
                     final Duration baseValue, final Duration altValue,
                     final GeoPoint range, final GeoPoint step, final GeoPoint end,
                     final int channel0, final int channel1, final int channel2,
                     final String title, final String name, final String label, final String description, final boolean active
    ){
        this.config = new TurnInstruction(config);
        this.position = new RouteChain(position);
        this.count = count;
        this.offset = offset;
        this.capacity = capacity;
        this.baseValue = new Duration(baseValue);
        this.altValue = new Duration(altValue);
        this.range = new GeoPoint(range);
        this.step = new GeoPoint(step);
        this.end = new GeoPoint(end);
        this.firstChannel = new Angle(channel0);
        this.secondChannel = new Angle(channel1);
        this.thirdChannel = new Angle(channel2);
        this.title = title;
        this.name = name;
        this.label = label;
        this.description = description;
        this.active = active;
    }

    /**
     * Object fields are rebuilt from the other snapshot's, while primitives and String references
     * are assigned directly.
     */
    public ProgressSnapshot(final ProgressSnapshot other){
        this.config = new TurnInstruction(other.config);
        this.position = new RouteChain(other.position);
        this.count = other.count;
        this.offset = other.offset;
        this.capacity = other.capacity;
        this.baseValue = new Duration(other.baseValue);
        this.altValue = new Duration(other.altValue);
        this.range = new GeoPoint(other.range);
        this.step = new GeoPoint(other.step);
        this.end = new GeoPoint(other.end);
        this.firstChannel = new Angle(other.firstChannel);
        this.secondChannel = new Angle(other.secondChannel);
        this.thirdChannel = new Angle(other.thirdChannel);
        this.title = other.title;
        this.name = other.name;
        this.label = other.label;
        this.description = other.description;
        this.active = other.active;
    }

    /**
     * Fills the caller's Angle through assign instead of allocating a new one.
     */
    public final void exportFirst(final Angle out){
        out.assign(this.firstChannel);
    }

    public final void exportSecond(final Angle out){
        out.assign(this.secondChannel);
    }

    public final RouteChain getPosition(){
        return new RouteChain(this.position);
    }

    public final GeoPoint getRange(){
        return new GeoPoint(this.range);
    }

    public final GeoPoint getStep(){
        return new GeoPoint(this.step);
    }

    /**
     * Copies this snapshot's step into out through setFrom; the snapshot itself is left unchanged.
     */
    public final void setStep(final GeoPoint out){
        out.setFrom(this.step);
    }

    public final GeoPoint getEnd(){
        return new GeoPoint(this.end);
    }

    /**
     * Copies the end point into out, in the same way as setStep.
     */
    public final void setEnd(final GeoPoint out){
        out.setFrom(this.end);
    }

    public final TurnInstruction getConfig(){
        return new TurnInstruction(this.config);
    }

    /**
     * Instruction type 3 returns count as it is, ignoring offset. Any other type returns count
     * minus offset, clamped at zero; e.g. count 5 with offset 8 gives 0.
     */
    public final int remaining(){
        if (config.instructionType == 3){
            return this.count;
        }
        int progress = this.count - this.offset;
        if (progress < 0){
            progress = 0;
        }
        return progress;
    }

    /**
     * Scales the chosen duration by remaining/capacity in long arithmetic, truncating; e.g. 60000
     * ms with count 30, offset 10 and capacity 40 gives 60000 * 20 / 40 = 30000. A capacity of
     * zero returns the duration unscaled instead of dividing by zero.
     */
    public final Duration scaled(final boolean variation){
        final long base_time = this.select(variation).millis;
        final long progress = this.remaining();
        final long capacity = this.capacity;
        if (capacity == 0){
            return new Duration(base_time);
        }
        return new Duration(base_time * progress / capacity);
    }
    public final Duration select(final boolean variation){
        return new Duration(variation ? this.altValue : this.baseValue);
    }

    public final Angle getThirdChannel(){
        return new Angle(this.thirdChannel);
    }

    public final void exportThird(final Angle out){
        out.assign(this.thirdChannel);
    }

    // Stores the given instances directly, without copying
    public final void setBounds(final Duration green, final Duration red){
        // Unlike update, which builds new Durations from its arguments, this method keeps the
        // caller's instances.
        this.baseValue = green;
        this.altValue = red;
    }

    // Keeps the distance between capacity and count when the capacity changes
    public final void update(final int count, final Duration green, final Duration red, final GeoPoint center){
        // The gap is read before capacity is overwritten; e.g. capacity 100 and count 70 give a
        // gap of 30, and update(50, ...) then sets capacity 50 and count 20. A new capacity below
        // the gap makes count negative.
        final int last_progress = this.capacity - this.count;
        this.capacity = count;
        this.count = count - last_progress;
        this.baseValue = new Duration(green);
        this.altValue = new Duration(red);
        this.range = new GeoPoint(center);
    }

}
