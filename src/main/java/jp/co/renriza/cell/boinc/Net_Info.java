package jp.co.renriza.cell.boinc;

public class Net_Info {

    // counters since previous report
    private double delta_t;
    private double delta_nbytes;

    // # of bytes in previous report
    private double last_bytes;

    // estimate going in, in case there haven't been any transfers now
    private double starting_throughput;

    /**
     * bytes is a running total, not a per-call amount. While inactive, last_bytes still advances,
     * so bytes seen then never reach delta_nbytes, and dt is not counted either.
     */
    public void update(double dt, double bytes, boolean active) {
        if (active) {
            delta_t += dt;
            delta_nbytes += bytes-last_bytes;
            // the difference above gives a nonzero number
            // only if there is an active transfer in current period
            // (otherwise last_bytes = bytes)
        }
        last_bytes = bytes;
    }

    public double throughput() {
      // if there's a starting value, blend it with the measured rate;
      // otherwise use the measured rate alone
      if (starting_throughput > 0) {
        if (delta_t > 0) {
               // weight of the starting value decays with a one-day time constant
               double x = Math.exp(-delta_t * PublicVariables.EXP_DECAY_RATE);
               double tp;
               tp = delta_nbytes / delta_t;
               return x*starting_throughput + (1-x)*tp;
        } else {
            return starting_throughput;
        }
      } else {
            if (delta_t > 0) {
                return (delta_nbytes / delta_t);
            }

            // if there's still nothing, return 0
            return 0.0;

      }
    }
    public double getDelta_nbytes() {
        return this.delta_nbytes;
    }
    public double getDelta_t() {
        return this.delta_t;
    }
    public double getLast_bytes() {
        return this.last_bytes;
    }
    public double getStarting_throughput() {
        return this.starting_throughput;
    }
    public void setDelta_nbytes(double delta_nbytes) {
        this.delta_nbytes = delta_nbytes;
    }
    public void setDelta_t(double delta_t) {
        this.delta_t = delta_t;
    }
    public void setLast_bytes(double last_bytes) {
        this.last_bytes = last_bytes;
    }
    public void setStarting_throughput(double starting_throughput) {
        this.starting_throughput = starting_throughput;
    }
}
