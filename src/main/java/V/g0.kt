package V

// The element type that x_2.e counts and x_2.f finds.
interface g0
