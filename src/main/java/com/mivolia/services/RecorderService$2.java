package com.mivolia.services;

class RecorderService$2 extends RecorderService.RecordingThread {
    final RecorderService service;

    RecorderService$2(RecorderService recorderService, long first, long second, long third, long[] firstArray, long[] secondArray) {
        recorderService.super(first, second, third, firstArray, secondArray);
        service = recorderService;
    }

    /**
     * Clears the service's recordingThread reference once run() ends, even if it throws.
     */
    @Override
    public void run() {
        try {
            super.run();
        } finally {
            this.service.recordingThread=null;
        }
    }
}
