package prisato;

/**
 * Implementations hold cluster resources until dispose is called.
 */
public interface FluxNetworkCache
{

	/**
	 * Stops the cache
	 */
	void dispose();

}
