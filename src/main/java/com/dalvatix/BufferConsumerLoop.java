package com.dalvatix;

public final class BufferConsumerLoop implements Runnable {
    public volatile boolean running = true;

    CollationGameView gameView;


    int factoryIndex = 0;
    int consumerIndex = 0;
    int freeSpace = 0;

    public BufferConsumerLoop(CollationGameView gameView){
        this.gameView = gameView;
    }

    @Override
    public final void run() {
        running = true;
        while (running) {
            // Short sleep so the loop does not spin at full speed
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }

            factoryIndex = gameView.GetFactoryIndex();
            consumerIndex = gameView.GetConsumerIndex();
            if (factoryIndex >= consumerIndex) {
                freeSpace = gameView.bufferCount - (factoryIndex - consumerIndex);
            } else {
                freeSpace = gameView.bufferCount - (factoryIndex + gameView.bufferCount - consumerIndex);
            }
            if ((!gameView.shootPending) &&
                    gameView.bufferCount - freeSpace > 1) {// At least 2 data inside
                if (gameView.shootMode == gameView.modeLightTrace) {
                    // consume and mix
                    gameView.ConsumerMix();
                } else if (gameView.shootMode == gameView.modeExposure) {
                    gameView.ExpConsumerMix();
                } else if (gameView.shootMode == gameView.modeDouble) {
                    // first stage mixes like light trace, later stages like exposure
                    if (gameView.doubleStage == 0) {
                        gameView.ConsumerMix();
                    } else {
                        gameView.ExpConsumerMix();
                    }
                }
            }
            // If not enough data then do nothing
        }

    }
}
