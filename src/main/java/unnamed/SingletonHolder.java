package unnamed;

public final class SingletonHolder {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    public static final SingletonInstance INSTANCE = new SingletonInstance();

    public static SingletonInstance getInstance() {
        return INSTANCE;
    }

}
