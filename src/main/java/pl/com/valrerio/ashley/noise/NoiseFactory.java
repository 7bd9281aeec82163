/*
 * Callback that NoiseHelper invokes when a timed noise burst finishes.
 */
package pl.com.valrerio.ashley.noise;

public interface NoiseFactory {
    void resetNoises();
}
