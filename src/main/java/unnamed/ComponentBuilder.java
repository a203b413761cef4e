package unnamed;

public final class ComponentBuilder {
    public AppComponent appComponent;

    public final Component build() {
        // setAppComponent must be called before build, since appComponent is checked here.
        BuilderChecks.checkRequirement(this.appComponent, AppComponent.class);
        return new ComponentImpl(this.appComponent, null);
    }

    public final ComponentBuilder setAppComponent(AppComponent appComponent) {
        this.appComponent = appComponent;
        return this;
    }

    /**
     * The module argument is not kept.
     */
    public ComponentBuilder(Module module) {
    }

}
