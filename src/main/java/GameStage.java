/**
 * Keeps the first GameWorld given to any instance; later ones are ignored.
 */
public final class GameStage extends GameObject {
	static GameWorld game;

	public GameStage(GameWorld parent) {
		if(game==null) {
			game = parent;
		}
	}

	public void update() {
	}

	public void render() {
	}
}
