package unnamed;

public final class PassThroughResolver implements Resolver {

    public static final PassThroughResolver INSTANCE = new PassThroughResolver();

    @Override
    public final int resolve(int value, String urn) {
        return value;
    }
}
