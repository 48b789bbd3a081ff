/*
 * Holds an RGB color whose three components are clamped to 0..255 when passed to a constructor;
 * the no-argument constructor gives 0, 0, 0.
 */
package unnamed;

public final class Color
{

    public Color()
    {
        this(0, 0, 0);
    }

    public Color(int i, int j, int k)
    {
        setRgb(i, j, k);
    }

    /**
     * Clamps each component on its own, so (300, -5, 128) is stored as (255, 0, 128).
     */
    private void setRgb(int i, int j, int k)
    {
        if(i < 0)
        {
            i = 0;
        }
        if(i > 255)
        {
            i = 255;
        }
        if(j < 0)
        {
            j = 0;
        }
        if(j > 255)
        {
            j = 255;
        }
        if(k < 0)
        {
            k = 0;
        }
        if(k > 255)
        {
            k = 255;
        }
        red = i;
        green = j;
        blue = k;
    }

    /**
     * These fields are public, so direct writes skip the clamping that the constructors apply.
     */
    public int red;
    public int green;
    public int blue;
}
